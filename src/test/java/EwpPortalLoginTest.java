/*
 * Drives the EwpPortalLogin servlet end to end over HTTP. Class setup seeds the database named in
 * ewpcommProps and starts Jetty on a free port. Both are shared by all tests, so rows one test
 * adds stay for the rest. Each request's only checked result is its Location header, and session
 * attributes are read from Jetty's session handler.
 */
import static org.junit.Assert.*;

import ewp.comm.EwpEncrypt;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.ResourceBundle;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

// embedded Jetty on src/main/webapp (web.xml joins the servlet), H2 in memory (src/test/resources/ewpcommProps)
public class EwpPortalLoginTest {

	static final String PORTAL = "http://localhost:8081/ewp", SYSPAGE = "http://localhost:8080/index.jsp", CLEAR = PORTAL + "/ewp_main.jsp?rectype=Clear";
	static Server server;
	static WebAppContext app;
	static Connection db;
	/**
	 * These are instance fields, and JUnit makes a new instance per test, so each test gets its
	 * own cookie jar and session.
	 */
	CookieManager cookies = new CookieManager();
	HttpClient client = HttpClient.newBuilder().cookieHandler(cookies).build();

	@BeforeClass
	public static void start() throws Exception {
		ResourceBundle props = ResourceBundle.getBundle("ewpcommProps");
		db = DriverManager.getConnection(props.getString("EWPDbUrl"), props.getString("EWPDbUser"), props.getString("EWPDbPassword"));
		sql("RUNSCRIPT FROM 'classpath:ewpcomm.sql'");
		sql("INSERT INTO ewp_session VALUES ('E1','S1','QAS','U1','D1','V1','R1','C1','X1','B1','Ann Lee')");
		// The trailing space in 'DC1 ' lets signOnFillsSession expect the trimmed DC1.
		sql("INSERT INTO ewp_bank_user VALUES ('E1','BK1','SB1','DC1 ')");
		server = new Server(0);
		app = new WebAppContext("src/main/webapp", "/");
		server.setHandler(app);
		server.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	static void sql(String statement) throws Exception {
		db.createStatement().execute(statement);
	}

	static String now(int minutes) {
		// Gives the time now plus the given minutes as text, so now(-5) at 14:30 ends in 1425.
		return LocalDateTime.now().plusMinutes(minutes).format(DateTimeFormatter.ofPattern("yyMMddHHmm"));
	}

	String get(String query) throws Exception {
		URI uri = URI.create("http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/EwpPortalLogin?" + query);
		// The client keeps the default NEVER redirect policy, so the response is the redirect
		// itself, and the result is null when there is no Location header.
		return client.send(HttpRequest.newBuilder(uri).build(), HttpResponse.BodyHandlers.discarding()).headers().firstValue("Location").orElse(null);
	}

	String handoff(String r, String user, String group, String ru) throws Exception {
		// U, G and RU are encrypted under R, which is also the yyMMddHHmm time. ID is sent plain,
		// and RU is left out when null.
		return get("R=" + r + "&U=" + EwpEncrypt.rc4(user, r, "E") + "&G=" + EwpEncrypt.rc4(group, r, "E") + "&ID=S1"
				+ (ru == null ? "" : "&RU=" + EwpEncrypt.rc4(ru, r, "E")));
	}

	Object attribute(String name) {
		// The first cookie is taken as the session cookie, and the text before its first dot is
		// the id the handler looks up.
		String id = cookies.getCookieStore().getCookies().get(0).getValue();
		return app.getSessionHandler().getSession(id.substring(0, id.indexOf('.'))).getAttribute(name);
	}

	@Test
	public void startPublishesInitParam() {
		assertEquals(Map.of("EWPContextRoot", PORTAL), app.getServletContext().getAttribute("EwpPortalLoginInitParam"));
	}

	@Test
	public void forwardSessionRedirectsAndDropsSession() throws Exception {
		assertEquals(SYSPAGE, handoff(now(0), "E1", "QAS", "E1,db,login,pass"));
		// ForwardSession is passed through to ewpvalid, and the empty request after it gets CLEAR,
		// showing the signed-on session was dropped.
		assertEquals(PORTAL + "/ewpvalid?ForwardSession=F9", get("ForwardSession=F9"));
		assertEquals(CLEAR, get(""));
	}

	@Test
	public void signOnFillsSession() throws Exception {
		assertEquals(SYSPAGE, handoff(now(0), "E1", "QAS", "E1,db,login,pass"));
		assertEquals("Yes", attribute("QASUserValidated"));
		assertEquals("Ann Lee", attribute("QASFullUserName"));
		assertEquals("BK1", attribute("QASBankCode"));
		assertEquals("DC1", attribute("QASDistCode"));
	}

	@Test
	public void unusableRuSendsBackToRevalidate() throws Exception {
		// This is the expected revalidation URL, with the same R, U re-encrypted, and ID now
		// encrypted under R too.
		String r = now(0), back = PORTAL + "/ewpvalid?ValidateFrom=http://localhost:8080/EwpPortalLogin&R=" + r + "&U=", id = "&ID=" + EwpEncrypt.rc4("S1", r, "E");
		assertEquals(back + EwpEncrypt.rc4("E1", r, "E") + id, handoff(r, "E1", "QAS", null));
		assertEquals(back + EwpEncrypt.rc4("E1", r, "E") + id, handoff(r, "E1", "QAS", "E2,db,login,pass"));
		assertNull(attribute("QASdb"));
		// E7 has no ewp_session row, so even a matching RU fails.
		assertEquals(back + EwpEncrypt.rc4("E7", r, "E") + id, handoff(r, "E7", "QAS", "E7,db,login,pass"));
	}

	@Test
	public void refusesWithoutFreshHandoffForThisSystem() throws Exception {
		assertEquals(CLEAR, get(""));
		// An R five minutes old and a G other than QAS both end at CLEAR.
		assertEquals(CLEAR, handoff(now(-5), "E1", "QAS", "E1,db,login,pass"));
		assertEquals(CLEAR, handoff(now(0), "E1", "XYZ", "E1,db,login,pass"));
	}

	@Test
	public void returningSessionRecheckedInDatabase() throws Exception {
		// A separate user, E3, is used so that deleting its row leaves E1 for the other tests.
		sql("INSERT INTO ewp_session VALUES ('E3','S1','QAS','U1','D1','V1','R1','C1','X1','B1','Bo Kim')");
		assertEquals(SYSPAGE, handoff(now(0), "E3", "QAS", "E3,db,login,pass"));
		assertEquals(SYSPAGE, get(""));
		sql("DELETE FROM ewp_session WHERE user_id='E3'");
		assertEquals(CLEAR, get(""));
	}

	@Test
	public void decisionsAreLogged() throws Exception {
		Path log = Path.of(ResourceBundle.getBundle("ewpcommProps").getString("EWPLogFile"));
		get("ForwardSession=L1");
		// Matches the message after the type and timestamp fields, with a newline right after the
		// redirect URL.
		assertTrue(Files.readString(log).contains(" EwpPortalLogin->request.getParameter('ForwardSession') != null " + PORTAL + "/ewpvalid?ForwardSession=L1\n"));
	}

	@Test
	public void bankDataMissingOrEmpty() throws Exception {
		sql("INSERT INTO ewp_session VALUES ('E4','S1','QAS','U1','D1','V1','R1','C1','X1','B1','Cy Park')");
		assertEquals(SYSPAGE, handoff(now(0), "E4", "QAS", "E4,db,login,pass"));
		assertEquals("Yes", attribute("QASUserValidated"));
		// With no ewp_bank_user row the user still validates, but without bank attributes.
		assertNull(attribute("QASBankCode"));
		sql("INSERT INTO ewp_bank_user VALUES ('E4','BK4',NULL,'')");
		assertEquals(SYSPAGE, handoff(now(0), "E4", "QAS", "E4,db,login,pass"));
		// A SQL NULL SBU and an empty district are both stored as the text null.
		assertEquals("null", attribute("QASSbu"));
		assertEquals("null", attribute("QASDistCode"));
	}
}
