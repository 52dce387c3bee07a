/*
 * Admits a user into one configured subsystem. Each GET or POST runs processRequest, which either
 * rechecks an already validated session with EwpSession.chksession or builds a new session from
 * RC4-encrypted request parameters keyed by a recent timestamp R. init must run first, because it
 * fills EWPBaseUrl from the ewpcommProps bundle and every portal redirect is built from it. Three
 * locals steer the outcome: chk_ok records success, taction records how far a fresh login got, and
 * btrialTime keeps the raw R for reuse as the key when sending the user back to ewpvalid.
 */
import ewp.comm.EwpBankUser;
import ewp.comm.EwpBankUserManager;
import ewp.comm.EwpCurrentDateTime;
import ewp.comm.EwpEncrypt;
import ewp.comm.EwpLogFile;
import ewp.comm.EwpSession;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class EwpPortalLogin extends HttpServlet {

	/**
	 * Set once in init and then only read by each request; it prefixes every redirect that goes
	 * back to the portal rather than to EWPSysUrl.
	 */
	private String EWPBaseUrl="";

	public EwpPortalLogin() {
	}

	/**
	 * Publishes a map in the servlet context under the servlet name plus "InitParam". The map
	 * holds EWPContextRoot as base URL plus context root only when that init parameter is set, and
	 * is empty otherwise; getString throws if the bundle lacks EWPBaseUrl, so initialisation
	 * fails.
	 */
	public void init() {
		String configBundleName = "ewpcommProps",EWPContextRoot="";
		HashMap hmap = new HashMap();
		EWPContextRoot = this.getInitParameter("EWPContextRoot");

        ResourceBundle _bundle = ResourceBundle.getBundle(configBundleName);
        EWPBaseUrl = _bundle.getString("EWPBaseUrl");

		if(EWPContextRoot!=null){
			hmap.put("EWPContextRoot",EWPBaseUrl+EWPContextRoot);
		}

        this.getServletContext().setAttribute(getServletName()+"InitParam", hmap);
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response)
	throws ServletException, IOException {
		processRequest(request, response);
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response)
	throws ServletException, IOException {
		processRequest(request, response);
	}

	public void processRequest(HttpServletRequest request,
		HttpServletResponse response) throws ServletException, IOException {

		String redirectUrl = null;
		String ResultSys = null;

        String EWPContextRoot="",EWPSysCode="",EWPSysUrl="",EWPSysPage="";
		try {
			EWPSysCode = this.getInitParameter("EWPSysCode");
			EWPSysUrl = this.getInitParameter("EWPSysUrl");
			EWPSysPage = this.getInitParameter("EWPSysPage");
			EWPContextRoot = this.getInitParameter("EWPContextRoot");

			HttpSession session = request.getSession(true);

			String trialTime = "",tgroup = "",atrialTime = "",aotrialTime = "",btrialTime = "";
			boolean chk_ok = false;
			int pos = 0,taction = 0;

			// A ForwardSession request drops the current session and bounces to ewpvalid, passing
			// the parameter through unchanged; none of the login logic runs.
			if(request.getParameter("ForwardSession")!=null){
			    redirectUrl = EWPBaseUrl+EWPContextRoot+"/ewpvalid?ForwardSession="+request.getParameter("ForwardSession");
				session.invalidate();
				EwpLogFile.writeLogECC("INFO",EwpCurrentDateTime.getCurrentTimestampECC(),"EwpPortalLogin->request.getParameter('ForwardSession') != null",redirectUrl);
				response.sendRedirect(redirectUrl);
			}else{
				// Here chk_ok only picks the branch. It is true for a fresh login attempt when
				// there is no QASUserValidated flag, when the flag is anything but "Yes", or when
				// R arrives on a validated session; otherwise the existing session is rechecked
				// below.
				if (session.getAttribute("QASUserValidated") != null) {
					if (!session.getAttribute("QASUserValidated").equals("Yes")){
						chk_ok = true;
					}else if(request.getParameter("R") != null){
						chk_ok = true;
					}
				} else {
					chk_ok = true;
				}

			if (chk_ok) {
				// Reset so that from here chk_ok means success of whichever branch runs.
				chk_ok = false;
				if (request.getParameter("R") != null) {
					// R carries a yyMMddHHmm timestamp; it must lie within two minutes of the current time
					trialTime = EwpCurrentDateTime.getCurrentDate().toString() + EwpCurrentDateTime.getCurrentTime().toString();
					// Takes characters 2-3, 5-6, 8-11 and 13-14 of the joined date and time text
					// to form the ten-character yyMMddHHmm string parsed next.
					trialTime = trialTime.substring(2, 4) + trialTime.substring(5, 7)
							+ trialTime.substring(8, 12) + trialTime.substring(13, 15);
					// Both times become whole minutes since the epoch. If R parses to minute 1000
					// and now is minute 1002, the difference of 2 passes; at minute 1003 it fails
					// and nothing is stored.
					atrialTime = String.valueOf(new SimpleDateFormat("yyMMddHHmm").parse(trialTime).getTime() / 60000);
					aotrialTime = request.getParameter("R");
					btrialTime = aotrialTime;
					aotrialTime = String.valueOf(new SimpleDateFormat("yyMMddHHmm").parse(aotrialTime).getTime() / 60000);

					if (Math.abs(Double.parseDouble(aotrialTime) - Double.parseDouble(atrialTime)) <= 2) {
						String otrialTime = request.getParameter("R");

						if (request.getParameter("U") != null) {
							// U is decrypted with the raw R string as the RC4 key and stored even
							// if G or ID then fail, so the taction 1 redirect can re-encrypt it.
							session.setAttribute("QASUser", EwpEncrypt.rc4(request.getParameter("U"), otrialTime, "D"));

							if (request.getParameter("G") != null) {
								tgroup = EwpEncrypt.rc4(request.getParameter("G"), otrialTime,"D");

								// The decrypted group must equal this servlet's EWPSysCode; on a
								// mismatch QASGroup stays unset and taction stays 0.
								if (tgroup.equals(EWPSysCode)) {
									session.setAttribute("QASGroup", tgroup);

									if (request.getParameter("ID") != null) {
										session.setAttribute("QASID",request.getParameter("ID"));
										taction = 1;
									}
								}
							}
						}

						// RU decrypts to a comma list of user, db, login and password. The first
						// token must equal the QASUser just stored; a short list throws
						// NoSuchElementException, which reaches the outer catch as an IOException.
						if (request.getParameter("RU") != null) {
						    ResultSys = EwpEncrypt.rc4(request.getParameter("RU"), otrialTime, "D");
							StringTokenizer toBeTokenized = new StringTokenizer(ResultSys, ",");
							String tuser = toBeTokenized.nextToken();

							if (tuser.equals(session.getAttribute("QASUser"))) {
								session.setAttribute("QASdb",toBeTokenized.nextToken());
								session.setAttribute("QASdbLogin",toBeTokenized.nextToken());
								session.setAttribute("QASdbpass",toBeTokenized.nextToken());

								try {
								    // chksession answers with a comma list whose first token must
								    // equal the group, followed by the eight profile fields stored
								    // below in that order. A short list or any other failure is
								    // logged by the inner catch and leaves chk_ok false.
								    ResultSys = EwpSession.chksession((String) session.getAttribute("QASUser"), (String) session.getAttribute("QASID"), (String) session.getAttribute("QASGroup"));
								    tgroup = String.valueOf(session.getAttribute("QASGroup"));
									StringTokenizer toBeTokenized1 = new StringTokenizer(ResultSys, ",");
									tuser = toBeTokenized1.nextToken();
									if (tuser.equals(tgroup)) {
										EwpLogFile.writeLogECC("INFO",EwpCurrentDateTime.getCurrentTimestampECC(),"EwpPortalLogin->"+session.getAttribute("QASGroup"),"Check DB OK and create session");

										session.setAttribute("QASUnitSeq",toBeTokenized1.nextToken());
										session.setAttribute("QASDeptCode",toBeTokenized1.nextToken());
										session.setAttribute("QASDivCode",toBeTokenized1.nextToken());
										session.setAttribute("QASRegCode",toBeTokenized1.nextToken());
										session.setAttribute("QASCtrCode",toBeTokenized1.nextToken());
										session.setAttribute("QASSecCode",toBeTokenized1.nextToken());
										session.setAttribute("QASBrCode",toBeTokenized1.nextToken());
										session.setAttribute("QASFullUserName",toBeTokenized1.nextToken());

										// These two attributes mark the session as validated, so
										// later requests without R take the recheck branch.
										session.setAttribute("QASUserValidated","Yes");
									    session.setAttribute("CWS_USERID",session.getAttribute("QASUser"));

										String empId = (String) session.getAttribute("QASUser");
									    // Bank code, SBU and district stay unset when no employee
									    // record is found. A null SBU, or an empty or null
									    // district, is stored as the text "null".
									    EwpBankUser aUser = EwpBankUserManager.findEmpInfo(empId);
										if(aUser != null ){
											session.setAttribute("QASBankCode",aUser.getBankCode());
		    					            if (aUser.getSbuNum() == null) {
    					                        session.setAttribute("QASSbu", "null");
											}else {
    					                        session.setAttribute("QASSbu", aUser.getSbuNum());
        					                }
											if (String.valueOf(aUser.getDistrictCode()).equals("") || aUser.getDistrictCode() == null) {
                                                    session.setAttribute("QASDistCode", "null");
											}else{
                                                    session.setAttribute("QASDistCode", String.valueOf(aUser.getDistrictCode()).trim());
            				                }
										}
										if(aUser!=null)  aUser = null;

										taction = 2;
										chk_ok = true;
									}
								} catch (Exception ex) {
									EwpLogFile.writeLogECC("ERRO",EwpCurrentDateTime.getCurrentTimestampECC(),"EwpPortalLogin",ex.toString());
								}
							}

						}
					}
				}
			}else {

				try {
				    // Only the first comma-separated token is compared with the group. A reply
				    // with no comma gives pos -1, so substring throws; the catch logs it and
				    // chk_ok stays false.
				    ResultSys = EwpSession.chksession((String) session.getAttribute("QASUser"), (String) session.getAttribute("QASID"), (String) session.getAttribute("QASGroup"));
					if(ResultSys != null && !ResultSys.equals("")){
						pos = ResultSys.indexOf(",");
						String tuser = ResultSys.substring(0,pos);
						if (tuser.equals(session.getAttribute("QASGroup"))) {
							EwpLogFile.writeLogECC("INFO",EwpCurrentDateTime.getCurrentTimestampECC(),"EwpPortalLogin->"+session.getAttribute("QASGroup"),"Check DB OK");
							chk_ok = true;
						}
					}
				} catch (Exception ex) {
					EwpLogFile.writeLogECC("ERRO",EwpCurrentDateTime.getCurrentTimestampECC(),"EwpPortalLogin",ex.toString());
				}
			}

			if(!chk_ok){
				// taction 0 means either no usable login data or a failed recheck of a validated
				// session; both clear back to the portal main page.
				if (taction == 0) {
					redirectUrl = EWPBaseUrl+EWPContextRoot+"/ewp_main.jsp?rectype=Clear";
					EwpLogFile.writeLogECC("INFO",EwpCurrentDateTime.getCurrentTimestampECC(),"EwpPortalLogin->"+"taction == 0",redirectUrl);
					response.sendRedirect(redirectUrl);
				}else{

					// taction 1 means U, G and ID passed but RU or the database check failed. User
					// and ID return to ewpvalid re-encrypted with the same R, and ValidateFrom
					// names this servlet under EWPSysUrl.
					redirectUrl = EWPBaseUrl+EWPContextRoot+"/ewpvalid?ValidateFrom="+EWPSysUrl+"/"+
						getServletName()+"&R="+
						 btrialTime+"&U="+
						 EwpEncrypt.rc4((String) session.getAttribute("QASUser"),btrialTime,"E")+"&ID="+
						 EwpEncrypt.rc4((String) session.getAttribute("QASID"),btrialTime,"E");
					EwpLogFile.writeLogECC("INFO",EwpCurrentDateTime.getCurrentTimestampECC(),"EwpPortalLogin->"+session.getAttribute("QASUser"),redirectUrl);
					response.sendRedirect(redirectUrl);
				}
			}else{
				// Success goes to the subsystem page for a rechecked session (taction 0) and a
				// fresh login (taction 2) alike; chk_ok is only true with taction 0 or 2.
				switch(taction){
					case 0:
					case 2:

						redirectUrl = EWPSysUrl+EWPSysPage;
						EwpLogFile.writeLogECC("INFO",EwpCurrentDateTime.getCurrentTimestampECC(),"EwpPortalLogin->"+"case 2",redirectUrl);
						response.sendRedirect(redirectUrl);
						break;
				}
			}
			}
		} catch (Exception ex) {
			// Any other failure, including an R that cannot be parsed, is logged and rethrown as
			// an IOException that carries only the message text.
			EwpLogFile.writeLogECC("ERRO",EwpCurrentDateTime.getCurrentTimestampECC(),"EwpPortalLogin",ex.toString());
			throw new IOException(ex.toString());
		}
	}
}
