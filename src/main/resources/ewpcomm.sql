CREATE TABLE ewp_session (
	user_id VARCHAR(20), session_id VARCHAR(64), sys_code VARCHAR(10),
	unit_seq VARCHAR(10), dept_code VARCHAR(10), div_code VARCHAR(10), reg_code VARCHAR(10),
	ctr_code VARCHAR(10), sec_code VARCHAR(10), br_code VARCHAR(10), full_user_name VARCHAR(100),
	PRIMARY KEY (user_id, session_id, sys_code)
);
CREATE TABLE ewp_bank_user (
	emp_id VARCHAR(20) PRIMARY KEY, bank_code VARCHAR(10), sbu_num VARCHAR(10), district_code VARCHAR(10)
);
