-- Schema of the billing database (MariaDB). Created by .ci/run and the README from this file.

-- server-core-A: server start, users for the login check, modules, module settings

CREATE TABLE `user` (
  id INT NOT NULL AUTO_INCREMENT,
  login VARCHAR(100) NOT NULL,
  name VARCHAR(250) NOT NULL DEFAULT '',
  email VARCHAR(250) NOT NULL DEFAULT '',
  descr TEXT,
  pswd VARCHAR(100) NOT NULL DEFAULT '',
  status TINYINT NOT NULL DEFAULT 0,
  contract_pid INT NOT NULL DEFAULT 0,
  contract_cid INT NOT NULL DEFAULT 0,
  config TEXT,
  menu_id INT NOT NULL DEFAULT 0,
  role_id INT NOT NULL DEFAULT 0,
  dt DATETIME,
  PRIMARY KEY (id),
  UNIQUE KEY login (login)
);

CREATE TABLE module (
  id INT NOT NULL AUTO_INCREMENT,
  name VARCHAR(100) NOT NULL,
  title VARCHAR(250) NOT NULL DEFAULT '',
  PRIMARY KEY (id)
);

CREATE TABLE installed_modules (
  id INT NOT NULL AUTO_INCREMENT,
  enabled TINYINT(1) NOT NULL DEFAULT 1,
  type VARCHAR(20) NOT NULL,
  name VARCHAR(150) NOT NULL,
  title VARCHAR(250) NOT NULL DEFAULT '',
  version VARCHAR(50) NOT NULL DEFAULT '',
  pack_client VARCHAR(250),
  pack_server VARCHAR(250),
  client_zip LONGBLOB,
  PRIMARY KEY (id),
  UNIQUE KEY name (name)
);

CREATE TABLE module_config (
  id INT NOT NULL AUTO_INCREMENT,
  mid INT NOT NULL,
  dt DATETIME,
  title VARCHAR(250) NOT NULL DEFAULT '',
  uid INT NOT NULL DEFAULT 0,
  config LONGTEXT,
  active TINYINT(1) NOT NULL DEFAULT 0,
  PRIMARY KEY (id),
  KEY mid (mid)
);

CREATE TABLE plugin_config (
  pid INT NOT NULL,
  config LONGTEXT,
  PRIMARY KEY (pid)
);

CREATE TABLE service (
  id INT NOT NULL AUTO_INCREMENT,
  title VARCHAR(250) NOT NULL DEFAULT '',
  mid INT NOT NULL,
  isusing TINYINT(1) NOT NULL DEFAULT 1,
  unit INT NOT NULL DEFAULT 0,
  config TEXT,
  active_date_from DATE,
  active_date_to DATE,
  PRIMARY KEY (id),
  KEY mid (mid)
);

CREATE TABLE setup_value (
  name VARCHAR(150) NOT NULL,
  value TEXT,
  PRIMARY KEY (name)
);

CREATE TABLE table_modification (
  table_name VARCHAR(150) NOT NULL,
  dt DATETIME NOT NULL,
  PRIMARY KEY (table_name)
);

CREATE TABLE web_notification (
  id INT NOT NULL AUTO_INCREMENT,
  state TINYINT NOT NULL DEFAULT 0,
  contract_id INT NOT NULL,
  delivered_time DATETIME,
  result TEXT,
  notification_id INT NOT NULL DEFAULT 0,
  data TEXT,
  actual_from DATETIME,
  actual_to DATETIME,
  PRIMARY KEY (id),
  KEY contract_id (contract_id)
);

-- administrator to log in: admin / admin
INSERT INTO `user` (id, login, name, pswd, status, config, dt) VALUES (1, 'admin', 'Администратор', 'admin', 0, '', NOW());

-- kernel settings (module 0)
INSERT INTO module_config (mid, dt, title, uid, config, active) VALUES (0, NOW(), 'Ядро', 1, '# kernel settings\n', 1);

INSERT INTO installed_modules (enabled, type, name, title, version, pack_client, pack_server)
VALUES (1, 'kernel', 'kernel', 'Ядро', '1.0', 'ru.seltevo.bgbilling.kernel', 'ru.seltevo.bgbilling.kernel');

-- module 1: npay (its tariff tree from ru/seltevo/bgbilling/modules/npay/common/tariff.xml)
INSERT INTO module (id, name, title) VALUES (1, 'npay', 'Абонплаты');
INSERT INTO module_config (mid, dt, title, uid, config, active) VALUES (1, NOW(), 'Абонплаты', 1, '', 1);
-- its component: the server package holds the contract dialog configs (editor/*.json, DialogConfigService)
INSERT INTO installed_modules (enabled, type, name, title, version, pack_client, pack_server)
VALUES (1, 'module', 'npay', 'Абонплаты', '1.0', 'ru.seltevo.bgbilling.modules.npay.client', 'ru.seltevo.bgbilling.modules.npay.server');

-- server-core-B: scheduler, future tasks, event publishing settings, sequences and generators,
-- task generator loads.

CREATE TABLE scheduled_class (
  id INT NOT NULL AUTO_INCREMENT,
  class VARCHAR(255) NOT NULL DEFAULT '',
  title VARCHAR(255) NOT NULL DEFAULT '',
  PRIMARY KEY (id),
  KEY class (class)
);

CREATE TABLE scheduled_tasks (
  id INT NOT NULL AUTO_INCREMENT,
  mm BIGINT NOT NULL DEFAULT 0,
  dm BIGINT NOT NULL DEFAULT 0,
  dw BIGINT NOT NULL DEFAULT 0,
  hh BIGINT NOT NULL DEFAULT 0,
  min BIGINT NOT NULL DEFAULT 0,
  date1 DATE NULL,
  date2 DATE NULL,
  status TINYINT NOT NULL DEFAULT 0,
  class_id INT NOT NULL DEFAULT 0,
  class VARCHAR(255) NULL,
  module_id VARCHAR(20) NULL,
  prior INT NOT NULL DEFAULT 1,
  comment VARCHAR(255) NOT NULL DEFAULT '',
  params TEXT NULL,
  dependent_tasks TEXT NULL,
  PRIMARY KEY (id)
);

-- the alarm check (slave databases) every minute
INSERT INTO scheduled_tasks (status, class, module_id, comment, params)
VALUES (1, 'ru.seltevo.bgbilling.kernel.admin.errorlog.server.alarmtask.DatabaseCheckTask', '0', 'Проверка Slave БД', '');

CREATE TABLE scheduled_task_run (
  id INT NOT NULL AUTO_INCREMENT,
  data LONGBLOB NOT NULL,
  description TEXT NULL,
  executed TINYINT NOT NULL DEFAULT 0,
  start_time DATETIME NULL,
  PRIMARY KEY (id)
);

CREATE TABLE scheduled_periodic_run (
  id INT NOT NULL,
  description TEXT NULL,
  amount INT NOT NULL DEFAULT 0,
  PRIMARY KEY (id)
);

CREATE TABLE scheduled_task_log (
  id INT NOT NULL AUTO_INCREMENT,
  task_id INT NOT NULL,
  title VARCHAR(255) NOT NULL DEFAULT '',
  start_time DATETIME(3) NOT NULL,
  finish_time DATETIME(3) NOT NULL,
  PRIMARY KEY (id),
  KEY task_time (task_id, start_time),
  KEY start_time (start_time)
);

CREATE TABLE task_future (
  id INT NOT NULL AUTO_INCREMENT,
  start_time DATETIME NOT NULL,
  module_id INT NOT NULL DEFAULT 0,
  type VARCHAR(50) NOT NULL,
  task_status INT NOT NULL DEFAULT 1,
  entity_type VARCHAR(50) NOT NULL,
  entity_id INT NOT NULL,
  data TEXT NULL,
  create_time DATETIME NOT NULL,
  create_user_id INT NOT NULL DEFAULT 0,
  PRIMARY KEY (id),
  KEY entity (entity_type, entity_id),
  KEY run (task_status, start_time)
);

CREATE TABLE publish_event (
  id INT NOT NULL AUTO_INCREMENT,
  title VARCHAR(255) NOT NULL DEFAULT '',
  data TEXT NULL,
  PRIMARY KEY (id)
);

CREATE TABLE publish_event_server (
  id INT NOT NULL AUTO_INCREMENT,
  title VARCHAR(255) NOT NULL DEFAULT '',
  data TEXT NULL,
  PRIMARY KEY (id)
);

CREATE TABLE counter_sequence (
  id INT NOT NULL AUTO_INCREMENT,
  title VARCHAR(255) NOT NULL DEFAULT '',
  counter BIGINT NOT NULL DEFAULT 0,
  reset_date DATETIME NULL,
  sequence_mode VARCHAR(20) NOT NULL,
  sequence_type VARCHAR(20) NOT NULL,
  PRIMARY KEY (id)
);

CREATE TABLE counter_generator (
  id INT NOT NULL AUTO_INCREMENT,
  title VARCHAR(255) NOT NULL DEFAULT '',
  pattern VARCHAR(255) NOT NULL DEFAULT '',
  sequence_id INT NOT NULL DEFAULT 0,
  generator_type VARCHAR(20) NOT NULL,
  PRIMARY KEY (id)
);

CREATE TABLE source (
  id INT NOT NULL AUTO_INCREMENT,
  mid INT NOT NULL DEFAULT 0,
  title VARCHAR(250) NOT NULL DEFAULT '',
  comment VARCHAR(250),
  source_type INT NOT NULL DEFAULT 1,
  host_or_dir VARCHAR(250),
  user VARCHAR(100),
  pswd VARCHAR(100),
  config TEXT,
  date1 DATE NULL,
  date2 DATE NULL,
  PRIMARY KEY (id)
);

CREATE TABLE task_load (
  dt DATETIME NOT NULL,
  param INT NOT NULL,
  count INT NOT NULL DEFAULT 0,
  KEY dt_param (dt, param)
);

CREATE TABLE task_proccess (
  mid INT NOT NULL,
  dt DATETIME NOT NULL,
  param INT NOT NULL,
  KEY mid_dt_param (mid, dt, param)
);

CREATE TABLE job (
  id INT NOT NULL AUTO_INCREMENT,
  scheduler VARCHAR(50) NOT NULL,
  module_id INT NOT NULL DEFAULT 0,
  class VARCHAR(255) NOT NULL,
  params TEXT NULL,
  trigger_time DATETIME NOT NULL,
  error TEXT NULL,
  PRIMARY KEY (id)
);

-- Part "contract": contracts, their parameters, status, balance, limits, tariffs, objects, customers.

CREATE TABLE contract (
  id INT NOT NULL AUTO_INCREMENT,
  gr BIGINT NOT NULL DEFAULT 0,
  title VARCHAR(150) NOT NULL DEFAULT '',
  pswd VARCHAR(64) NOT NULL DEFAULT '',
  date1 DATE,
  date2 DATE,
  mode TINYINT NOT NULL DEFAULT 0,
  closesumma DECIMAL(15,2) NOT NULL DEFAULT 0,
  pgid INT NOT NULL DEFAULT 0,
  pfid INT NOT NULL DEFAULT 0,
  fc TINYINT NOT NULL DEFAULT 0,
  comment VARCHAR(250) NOT NULL DEFAULT '',
  del TINYINT NOT NULL DEFAULT 0,
  scid INT NOT NULL DEFAULT 0,
  sub_list TEXT,
  sub_mode TINYINT NOT NULL DEFAULT 0,
  status TINYINT NOT NULL DEFAULT 0,
  status_date DATE,
  title_pattern_id INT NOT NULL DEFAULT 0,
  domainId INT NOT NULL DEFAULT 0,
  PRIMARY KEY (id),
  KEY title (title),
  KEY scid (scid),
  KEY pgid (pgid)
);

CREATE TABLE contract_open_history (
  uid INT NOT NULL,
  cid INT NOT NULL,
  last_open DATETIME NOT NULL,
  PRIMARY KEY (uid, cid)
);

CREATE TABLE contract_comment (
  id INT NOT NULL AUTO_INCREMENT,
  cid INT NOT NULL,
  dt DATETIME,
  uid INT NOT NULL DEFAULT 0,
  subject VARCHAR(250) NOT NULL DEFAULT '',
  comment TEXT,
  visibled TINYINT(1) NOT NULL DEFAULT 0,
  PRIMARY KEY (id),
  KEY cid (cid)
);

CREATE TABLE contract_group (
  id INT NOT NULL,
  title VARCHAR(150) NOT NULL DEFAULT '',
  comment VARCHAR(250) NULL DEFAULT '',
  enable TINYINT(1) NOT NULL DEFAULT 0,
  editable TINYINT(1) NOT NULL DEFAULT 1,
  PRIMARY KEY (id)
);

CREATE TABLE contract_label (
  id INT NOT NULL AUTO_INCREMENT,
  parent_id INT NOT NULL DEFAULT 0,
  type TINYINT NOT NULL DEFAULT 0,
  title VARCHAR(150) NOT NULL DEFAULT '',
  comment VARCHAR(250) NOT NULL DEFAULT '',
  forbidden TINYINT(1) NOT NULL DEFAULT 0,
  sort_position INT NOT NULL DEFAULT 0,
  PRIMARY KEY (id)
) AUTO_INCREMENT=101;

CREATE TABLE contract_label_link (
  contract_id INT NOT NULL,
  label_id INT NOT NULL,
  PRIMARY KEY (contract_id, label_id),
  KEY label_id (label_id)
);

CREATE TABLE contract_module (
  cid INT NOT NULL,
  mid INT NOT NULL,
  PRIMARY KEY (cid, mid)
);

CREATE TABLE contract_module_config (
  contract_id INT NOT NULL,
  module_id INT NOT NULL,
  `key` VARCHAR(100) NOT NULL,
  `value` TEXT,
  PRIMARY KEY (contract_id, module_id, `key`)
);

CREATE TABLE contract_plugin_config (
  contract_id INT NOT NULL,
  plugin_id INT NOT NULL,
  `key` VARCHAR(100) NOT NULL,
  `value` TEXT,
  PRIMARY KEY (contract_id, plugin_id, `key`)
);

CREATE TABLE contract_service (
  id INT NOT NULL AUTO_INCREMENT,
  cid INT NOT NULL,
  sid INT NOT NULL,
  date1 DATE,
  date2 DATE,
  emid INT NOT NULL DEFAULT 0,
  eid INT NOT NULL DEFAULT 0,
  comment VARCHAR(250) NOT NULL DEFAULT '',
  PRIMARY KEY (id),
  KEY cid (cid),
  KEY sid (sid)
);

-- module 1 (npay): its contracts' services, filled from contract_service by ServiceNormalizer
CREATE TABLE npay_service_object_1 (
  id INT NOT NULL AUTO_INCREMENT,
  cid INT NOT NULL,
  sid INT NOT NULL,
  date1 DATE,
  date2 DATE,
  col INT NOT NULL DEFAULT 1,
  emid INT NOT NULL DEFAULT 0,
  eid INT NOT NULL DEFAULT 0,
  comment VARCHAR(250) NOT NULL DEFAULT '',
  csid INT NOT NULL DEFAULT 0,
  PRIMARY KEY (id),
  KEY cid (cid),
  KEY csid (csid)
);

CREATE TABLE contract_script (
  id INT NOT NULL AUTO_INCREMENT,
  cid INT NOT NULL,
  script_id INT NOT NULL,
  date1 DATE,
  date2 DATE,
  comment VARCHAR(250) NOT NULL DEFAULT '',
  PRIMARY KEY (id),
  KEY cid (cid)
);

CREATE TABLE contract_search (
  id INT NOT NULL AUTO_INCREMENT,
  title VARCHAR(150) NOT NULL DEFAULT '',
  module_id INT NOT NULL DEFAULT 0,
  class_name VARCHAR(250) NOT NULL,
  pos INT NOT NULL DEFAULT 0,
  PRIMARY KEY (id)
);

-- Parameters: descriptions, groups, values by type (1 text, 2 address, 3 e-mail, 4 servicing person,
-- 5 flag, 6 date, 7 list, 8 contract, 9 phone, 11 multi-list) and their history.

CREATE TABLE contract_parameters_pref (
  id INT NOT NULL AUTO_INCREMENT,
  pt INT NOT NULL DEFAULT 1,
  title VARCHAR(150) NOT NULL DEFAULT '',
  sort INT NOT NULL DEFAULT 0,
  flags INT NOT NULL DEFAULT 0,
  script TEXT,
  PRIMARY KEY (id)
);

CREATE TABLE contract_parameter_group_name (
  id INT NOT NULL AUTO_INCREMENT,
  title VARCHAR(150) NOT NULL DEFAULT '',
  PRIMARY KEY (id)
);

CREATE TABLE contract_parameter_group (
  gid INT NOT NULL,
  pid INT NOT NULL,
  PRIMARY KEY (gid, pid)
);

CREATE TABLE contract_parameter_type_1 (
  cid INT NOT NULL,
  pid INT NOT NULL,
  val TEXT,
  PRIMARY KEY (cid, pid),
  KEY pid (pid)
);

CREATE TABLE contract_parameter_type_1_log (
  cid INT NOT NULL,
  pid INT NOT NULL,
  val TEXT,
  dt_change DATETIME NOT NULL,
  user_id INT NOT NULL DEFAULT 0,
  KEY cid_pid (cid, pid)
);

CREATE TABLE contract_parameter_type_2 (
  cid INT NOT NULL,
  pid INT NOT NULL,
  hid INT NOT NULL DEFAULT 0,
  flat VARCHAR(10) NOT NULL DEFAULT '',
  room VARCHAR(10) NOT NULL DEFAULT '',
  pod INT NOT NULL DEFAULT 0,
  floor INT NOT NULL DEFAULT 0,
  comment VARCHAR(250) NOT NULL DEFAULT '',
  address VARCHAR(500) NOT NULL DEFAULT '',
  format_key VARCHAR(50),
  PRIMARY KEY (cid, pid),
  KEY hid (hid)
);

CREATE TABLE contract_parameter_type_2_log (
  cid INT NOT NULL,
  pid INT NOT NULL,
  val TEXT,
  dt_change DATETIME NOT NULL,
  user_id INT NOT NULL DEFAULT 0,
  KEY cid_pid (cid, pid)
);

CREATE TABLE contract_parameter_type_3 (
  cid INT NOT NULL,
  pid INT NOT NULL,
  email TEXT,
  val TEXT,
  PRIMARY KEY (cid, pid)
);

CREATE TABLE contract_parameter_type_3_log (
  cid INT NOT NULL,
  pid INT NOT NULL,
  val TEXT,
  dt_change DATETIME NOT NULL,
  user_id INT NOT NULL DEFAULT 0,
  KEY cid_pid (cid, pid)
);

CREATE TABLE contract_parameter_type_4 (
  cid INT NOT NULL,
  pid INT NOT NULL,
  val1 INT NOT NULL DEFAULT 0,
  val2 INT NOT NULL DEFAULT 0,
  groupId INT NOT NULL DEFAULT 0,
  userId INT NOT NULL DEFAULT 0,
  KEY cid_pid (cid, pid)
);

CREATE TABLE contract_parameter_type_4_directory (
  id INT NOT NULL AUTO_INCREMENT,
  title VARCHAR(250) NOT NULL DEFAULT '',
  PRIMARY KEY (id)
);

CREATE TABLE contract_parameter_type_4_log (
  cid INT NOT NULL,
  pid INT NOT NULL,
  val TEXT,
  dt_change DATETIME NOT NULL,
  user_id INT NOT NULL DEFAULT 0,
  KEY cid_pid (cid, pid)
);

CREATE TABLE contract_parameter_type_5 (
  cid INT NOT NULL,
  pid INT NOT NULL,
  val TINYINT(1) NOT NULL DEFAULT 0,
  PRIMARY KEY (cid, pid)
);

CREATE TABLE contract_parameter_type_5_log (
  cid INT NOT NULL,
  pid INT NOT NULL,
  val TEXT,
  dt_change DATETIME NOT NULL,
  user_id INT NOT NULL DEFAULT 0,
  KEY cid_pid (cid, pid)
);

CREATE TABLE contract_parameter_type_6 (
  cid INT NOT NULL,
  pid INT NOT NULL,
  val DATE,
  PRIMARY KEY (cid, pid)
);

CREATE TABLE contract_parameter_type_6_log (
  cid INT NOT NULL,
  pid INT NOT NULL,
  val TEXT,
  dt_change DATETIME NOT NULL,
  user_id INT NOT NULL DEFAULT 0,
  KEY cid_pid (cid, pid)
);

CREATE TABLE contract_parameter_type_7 (
  cid INT NOT NULL,
  pid INT NOT NULL,
  val INT NOT NULL DEFAULT 0,
  custom_value VARCHAR(250) NOT NULL DEFAULT '',
  PRIMARY KEY (cid, pid),
  KEY pid_val (pid, val)
);

CREATE TABLE contract_parameter_type_7_values (
  id INT NOT NULL AUTO_INCREMENT,
  pid INT NOT NULL,
  title VARCHAR(250) NOT NULL DEFAULT '',
  inUse TINYINT(1) NOT NULL DEFAULT 1,
  PRIMARY KEY (id),
  KEY pid (pid)
);

CREATE TABLE contract_parameter_type_7_log (
  cid INT NOT NULL,
  pid INT NOT NULL,
  val TEXT,
  title VARCHAR(250),
  dt_change DATETIME NOT NULL,
  user_id INT NOT NULL DEFAULT 0,
  KEY cid_pid (cid, pid)
);

CREATE TABLE contract_parameter_type_8 (
  cid INT NOT NULL,
  pid INT NOT NULL,
  val INT NOT NULL DEFAULT 0,
  PRIMARY KEY (cid, pid)
);

CREATE TABLE contract_parameter_type_8_log (
  cid INT NOT NULL,
  pid INT NOT NULL,
  val TEXT,
  dt_change DATETIME NOT NULL,
  user_id INT NOT NULL DEFAULT 0,
  KEY cid_pid (cid, pid)
);

CREATE TABLE contract_parameter_type_phone (
  cid INT NOT NULL,
  pid INT NOT NULL,
  value VARCHAR(255) NOT NULL DEFAULT '',
  PRIMARY KEY (pid, cid)
);

CREATE TABLE contract_parameter_type_phone_item (
  cid INT NOT NULL,
  pid INT NOT NULL,
  n TINYINT NOT NULL DEFAULT 0,
  pos INT NOT NULL DEFAULT 0,
  phone VARCHAR(30) DEFAULT NULL,
  format VARCHAR(2) DEFAULT NULL,
  comment VARCHAR(250) DEFAULT NULL,
  KEY cid_pid (cid, pid),
  KEY phone (phone)
);

CREATE TABLE contract_parameter_type_phone_log (
  cid INT NOT NULL,
  pid INT NOT NULL,
  val VARCHAR(255) DEFAULT NULL,
  data TEXT,
  dt_change DATETIME NOT NULL,
  user_id INT NOT NULL DEFAULT 0,
  KEY cid_pid (cid, pid)
);

CREATE TABLE contract_parameter_type_multilist (
  cid INT NOT NULL,
  pid INT NOT NULL,
  val TEXT,
  PRIMARY KEY (cid, pid)
);

CREATE TABLE contract_parameter_type_multilist_item (
  cid INT NOT NULL,
  pid INT NOT NULL,
  val INT NOT NULL DEFAULT 0,
  value INT NOT NULL DEFAULT 0,
  custom_value VARCHAR(250) NOT NULL DEFAULT '',
  KEY cid_pid (cid, pid),
  KEY pid_val (pid, val)
);

CREATE TABLE contract_parameter_type_multilist_values (
  id INT NOT NULL AUTO_INCREMENT,
  pid INT NOT NULL,
  title VARCHAR(250) NOT NULL DEFAULT '',
  inUse TINYINT(1) NOT NULL DEFAULT 1,
  PRIMARY KEY (id),
  KEY pid (pid)
);

CREATE TABLE contract_parameter_type_multilist_log (
  cid INT NOT NULL,
  pid INT NOT NULL,
  val TEXT,
  dt_change DATETIME NOT NULL,
  user_id INT NOT NULL DEFAULT 0,
  KEY cid_pid (cid, pid)
);

-- Status and its history.

CREATE TABLE contract_status (
  id INT NOT NULL AUTO_INCREMENT,
  cid INT NOT NULL,
  object_id INT NOT NULL DEFAULT 0,
  status TINYINT NOT NULL DEFAULT 0,
  date1 DATE NOT NULL,
  date2 DATE,
  comment VARCHAR(250) NOT NULL DEFAULT '',
  PRIMARY KEY (id),
  KEY cid_object (cid, object_id),
  KEY object_id (object_id)
);

CREATE TABLE contract_status_log (
  id INT NOT NULL AUTO_INCREMENT,
  cid INT NOT NULL,
  object_id INT NOT NULL DEFAULT 0,
  status TINYINT NOT NULL DEFAULT 0,
  date DATETIME NOT NULL,
  date1 DATE,
  date2 DATE,
  uid INT NOT NULL DEFAULT 0,
  comment VARCHAR(250) NOT NULL DEFAULT '',
  PRIMARY KEY (id),
  KEY cid (cid)
);

-- Balance: months, payments, charges, reserves, accounts.

CREATE TABLE contract_balance (
  cid INT NOT NULL,
  yy SMALLINT NOT NULL,
  mm TINYINT NOT NULL,
  summa1 DECIMAL(15,2) NOT NULL DEFAULT 0,
  summa2 DECIMAL(15,2) NOT NULL DEFAULT 0,
  summa3 DECIMAL(15,2) NOT NULL DEFAULT 0,
  summa4 DECIMAL(15,2) NOT NULL DEFAULT 0,
  PRIMARY KEY (cid, yy, mm)
);

CREATE TABLE contract_account (
  yy SMALLINT NOT NULL,
  mm TINYINT NOT NULL,
  cid INT NOT NULL,
  sid INT NOT NULL,
  summa DECIMAL(15,5) NOT NULL DEFAULT 0,
  PRIMARY KEY (yy, mm, cid, sid),
  KEY cid (cid)
);

CREATE TABLE contract_account_detail (
  id INT NOT NULL AUTO_INCREMENT,
  contract_id INT NOT NULL,
  service_id INT NOT NULL,
  contract_tariff_id INT NOT NULL DEFAULT 0,
  date_from DATETIME NOT NULL,
  date_to DATETIME,
  entity_title VARCHAR(250) NOT NULL DEFAULT '',
  comment VARCHAR(250) NOT NULL DEFAULT '',
  cost DECIMAL(15,5) NOT NULL DEFAULT 0,
  amount DECIMAL(15,5) NOT NULL DEFAULT 0,
  summa DECIMAL(15,5) NOT NULL DEFAULT 0,
  PRIMARY KEY (id),
  KEY contract_service (contract_id, service_id)
);

CREATE TABLE contract_payment_types (
  id INT NOT NULL AUTO_INCREMENT,
  title VARCHAR(150) NOT NULL DEFAULT '',
  type TINYINT NOT NULL DEFAULT 0,
  flag TINYINT NOT NULL DEFAULT 0,
  up INT NOT NULL DEFAULT 0,
  PRIMARY KEY (id)
);

CREATE TABLE contract_charge_types (
  id INT NOT NULL AUTO_INCREMENT,
  title VARCHAR(150) NOT NULL DEFAULT '',
  type TINYINT NOT NULL DEFAULT 0,
  flag TINYINT NOT NULL DEFAULT 0,
  up INT NOT NULL DEFAULT 0,
  payback TINYINT(1) NOT NULL DEFAULT 0,
  PRIMARY KEY (id)
);

CREATE TABLE contract_payment (
  id INT NOT NULL AUTO_INCREMENT,
  dt DATE NOT NULL,
  cid INT NOT NULL,
  pt INT NOT NULL,
  uid INT NOT NULL DEFAULT 0,
  summa DECIMAL(15,2) NOT NULL DEFAULT 0,
  comment VARCHAR(250) NOT NULL DEFAULT '',
  data TEXT,
  module_id INT,
  transaction_id VARCHAR(100),
  create_datetime DATETIME,
  lm TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
  PRIMARY KEY (id),
  KEY cid_dt (cid, dt),
  KEY pt (pt)
);

CREATE TABLE contract_payment_deleted (
  id INT NOT NULL,
  dt DATE NOT NULL,
  cid INT NOT NULL,
  pt INT NOT NULL,
  uid INT NOT NULL DEFAULT 0,
  summa DECIMAL(15,2) NOT NULL DEFAULT 0,
  comment VARCHAR(250) NOT NULL DEFAULT '',
  data TEXT,
  module_id INT,
  transaction_id VARCHAR(100),
  create_datetime DATETIME,
  lm TIMESTAMP NULL DEFAULT NULL,
  KEY cid (cid)
);

CREATE TABLE payment_info (
  id INT NOT NULL AUTO_INCREMENT,
  payment_id INT NOT NULL,
  `key` VARCHAR(100) NOT NULL,
  `value` TEXT,
  PRIMARY KEY (id),
  KEY payment_id (payment_id)
);

-- registers of payments (type 0) and charges (type 1) loaded from files; balance_item_id - the posted payment/charge
CREATE TABLE payment_register (
  id INT NOT NULL AUTO_INCREMENT,
  type TINYINT NOT NULL DEFAULT 0,
  dt DATE NOT NULL,
  pattern_id VARCHAR(50) NOT NULL DEFAULT '',
  pattern_title VARCHAR(250) NOT NULL DEFAULT '',
  title VARCHAR(250) NOT NULL DEFAULT '',
  status TINYINT NOT NULL DEFAULT 0,
  strings_count INT NOT NULL DEFAULT 0,
  error_count INT NOT NULL DEFAULT 0,
  load_log TEXT,
  uid INT NOT NULL DEFAULT 0,
  PRIMARY KEY (id),
  KEY type_dt (type, dt)
);

CREATE TABLE payment_register_item (
  id INT NOT NULL AUTO_INCREMENT,
  register_id INT NOT NULL,
  dt DATE NOT NULL,
  cid INT NOT NULL,
  type_id INT NOT NULL,
  summa DECIMAL(15,2) NOT NULL DEFAULT 0,
  comment VARCHAR(250) NOT NULL DEFAULT '',
  extra_params TEXT,
  balance_item_id INT NOT NULL DEFAULT 0,
  PRIMARY KEY (id),
  KEY register_id (register_id)
);

CREATE TABLE contract_charge (
  id INT NOT NULL AUTO_INCREMENT,
  dt DATE NOT NULL,
  cid INT NOT NULL,
  pt INT NOT NULL,
  uid INT NOT NULL DEFAULT 0,
  summa DECIMAL(15,2) NOT NULL DEFAULT 0,
  comment VARCHAR(250) NOT NULL DEFAULT '',
  payback TINYINT(1) NOT NULL DEFAULT 0,
  lm TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
  PRIMARY KEY (id),
  KEY cid_dt (cid, dt),
  KEY pt (pt)
);

CREATE TABLE contract_reserve_types (
  id INT NOT NULL AUTO_INCREMENT,
  title VARCHAR(150) NOT NULL DEFAULT '',
  used TINYINT(1) NOT NULL DEFAULT 1,
  PRIMARY KEY (id)
);

CREATE TABLE contract_reserve (
  id INT NOT NULL AUTO_INCREMENT,
  cid INT NOT NULL,
  typeId INT NOT NULL,
  sum DECIMAL(15,2) NOT NULL DEFAULT 0,
  dateCreate DATETIME NOT NULL,
  dateTo DATETIME,
  dateClose DATETIME,
  comment VARCHAR(250),
  PRIMARY KEY (id),
  KEY cid (cid)
);

CREATE TABLE autopayment (
  id INT NOT NULL AUTO_INCREMENT,
  contract_id INT NOT NULL,
  module_id INT NOT NULL,
  mode TINYINT NOT NULL DEFAULT 0,
  sum DECIMAL(15,2) NOT NULL DEFAULT 0,
  date_from DATETIME NOT NULL,
  date_to DATETIME,
  mode_data TEXT,
  access_token VARCHAR(250),
  PRIMARY KEY (id),
  KEY contract_module (contract_id, module_id)
);

CREATE TABLE contract_autopayment (
  id INT NOT NULL AUTO_INCREMENT,
  contract_id INT NOT NULL,
  module_id INT NOT NULL,
  date_from DATETIME NOT NULL,
  date_to DATETIME,
  user_from INT NOT NULL DEFAULT 0,
  user_to INT,
  PRIMARY KEY (id),
  KEY contract_module (contract_id, module_id)
);

CREATE TABLE contract_period (
  id INT NOT NULL AUTO_INCREMENT,
  contract_id INT NOT NULL,
  user_id INT NOT NULL DEFAULT 0,
  date_from DATETIME,
  date_to DATETIME,
  generate_event TINYINT NOT NULL DEFAULT 0,
  job_id BIGINT NOT NULL DEFAULT 0,
  lm TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
  PRIMARY KEY (id),
  KEY contract_id (contract_id)
);

-- Limit.

CREATE TABLE log_contract_limit (
  id INT NOT NULL AUTO_INCREMENT,
  dt DATETIME NOT NULL,
  uid INT NOT NULL DEFAULT 0,
  nvalue DECIMAL(15,2) NOT NULL DEFAULT 0,
  cid INT NOT NULL,
  comment VARCHAR(250) NOT NULL DEFAULT '',
  days INT NOT NULL DEFAULT 0,
  PRIMARY KEY (id),
  KEY cid (cid)
);

CREATE TABLE contract_limit_period (
  id INT NOT NULL AUTO_INCREMENT,
  cid INT NOT NULL,
  date DATETIME NOT NULL,
  uid INT NOT NULL DEFAULT 0,
  summ DECIMAL(15,2) NOT NULL DEFAULT 0,
  status TINYINT NOT NULL DEFAULT 0,
  PRIMARY KEY (id),
  KEY cid (cid),
  KEY status_date (status, date)
);

CREATE TABLE contract_limit_manage (
  id INT NOT NULL AUTO_INCREMENT,
  cid INT NOT NULL,
  summ DECIMAL(15,2) NOT NULL DEFAULT 0,
  date1 DATE,
  date2 DATE,
  status TINYINT NOT NULL DEFAULT 0,
  PRIMARY KEY (id),
  KEY cid (cid)
);

CREATE TABLE contract_limit_manage_mode (
  cid INT NOT NULL,
  mode TINYINT NOT NULL DEFAULT 0,
  cnt INT NOT NULL DEFAULT 0,
  PRIMARY KEY (cid)
);

CREATE TABLE log_contract_mode (
  cid INT NOT NULL,
  dt DATETIME NOT NULL,
  uid INT NOT NULL DEFAULT 0,
  value TINYINT NOT NULL DEFAULT 0,
  KEY cid (cid)
);

CREATE TABLE log_contract_face (
  cid INT NOT NULL,
  dt DATETIME NOT NULL,
  uid INT NOT NULL DEFAULT 0,
  value TINYINT NOT NULL DEFAULT 0,
  KEY cid (cid)
);

CREATE TABLE log_contract_limit_manage_mode (
  dt DATETIME NOT NULL,
  uid INT NOT NULL DEFAULT 0,
  mode TINYINT NOT NULL DEFAULT 0,
  cid INT NOT NULL,
  KEY cid (cid)
);

-- Password, web cabinet.

CREATE TABLE log_contract_pswd (
  id INT NOT NULL AUTO_INCREMENT,
  cid INT NOT NULL,
  dt DATETIME NOT NULL,
  uid INT NOT NULL DEFAULT 0,
  PRIMARY KEY (id),
  KEY cid (cid)
);

CREATE TABLE web_request_count (
  cid INT NOT NULL,
  date DATE NOT NULL,
  count INT NOT NULL DEFAULT 0,
  PRIMARY KEY (cid)
);

CREATE TABLE web_request_limit (
  cid INT NOT NULL,
  lim INT NOT NULL DEFAULT 0,
  PRIMARY KEY (cid)
);

CREATE TABLE contract_logon_ok (
  id INT NOT NULL AUTO_INCREMENT,
  cid INT NOT NULL,
  dt DATETIME NOT NULL,
  ip VARCHAR(50) NOT NULL DEFAULT '',
  session_id VARCHAR(100) NOT NULL DEFAULT '',
  user VARCHAR(100) NOT NULL DEFAULT '',
  PRIMARY KEY (id),
  KEY cid (cid)
);

CREATE TABLE contract_logon_error (
  id INT NOT NULL AUTO_INCREMENT,
  cid INT NOT NULL,
  login VARCHAR(150) NOT NULL DEFAULT '',
  dt DATETIME NOT NULL,
  ip VARCHAR(50) NOT NULL DEFAULT '',
  error_code INT NOT NULL DEFAULT 0,
  request_data TEXT,
  PRIMARY KEY (id),
  KEY cid (cid)
);

CREATE TABLE contract_logon_last (
  cid INT NOT NULL,
  dt DATETIME NOT NULL,
  n INT NOT NULL DEFAULT 0,
  ip VARCHAR(50) NOT NULL DEFAULT '',
  PRIMARY KEY (cid)
);

CREATE TABLE contract_web_menu (
  contract_id INT NOT NULL,
  menu_id INT NOT NULL,
  PRIMARY KEY (contract_id, menu_id)
);

CREATE TABLE web_menu (
  id INT NOT NULL AUTO_INCREMENT,
  title VARCHAR(250) NOT NULL DEFAULT '',
  data LONGTEXT,
  `default` TINYINT(1) NOT NULL DEFAULT 0,
  PRIMARY KEY (id)
);

CREATE TABLE web_auth_mode (
  id INT NOT NULL AUTO_INCREMENT,
  title VARCHAR(250) NOT NULL DEFAULT '',
  handler VARCHAR(250) NOT NULL DEFAULT '',
  params TEXT,
  PRIMARY KEY (id)
);

CREATE TABLE web_contract_search_module (
  class_name VARCHAR(250) NOT NULL,
  title VARCHAR(250) NOT NULL DEFAULT '',
  params TEXT,
  PRIMARY KEY (class_name)
);

-- Patterns, remove rules.

CREATE TABLE contract_pattern (
  id INT NOT NULL AUTO_INCREMENT,
  title VARCHAR(150) NOT NULL DEFAULT '',
  closesumma DECIMAL(15,2) NOT NULL DEFAULT 0,
  limit_mode VARCHAR(10),
  tpid TEXT,
  tgid VARCHAR(250),
  gr BIGINT NOT NULL DEFAULT 0,
  labels VARCHAR(250),
  mode TINYINT NOT NULL DEFAULT 0,
  fc TINYINT NOT NULL DEFAULT 0,
  pgid INT NOT NULL DEFAULT 0,
  dtl INT NOT NULL DEFAULT 0,
  scripts VARCHAR(250),
  title_pattern_id INT NOT NULL DEFAULT 0,
  name_pattern_id INT NOT NULL DEFAULT 0,
  status TINYINT NOT NULL DEFAULT 0,
  domain_id INT NOT NULL DEFAULT 0,
  hidden TINYINT(1) NOT NULL DEFAULT 0,
  data MEDIUMTEXT,
  objects TEXT,
  pattern_mode VARCHAR(50),
  master_handler_class VARCHAR(250),
  master_tariff_mode VARCHAR(50),
  master_required_params VARCHAR(250),
  master_optional_params VARCHAR(250),
  PRIMARY KEY (id)
);

CREATE TABLE contract_pattern_services (
  pid INT NOT NULL,
  sid INT NOT NULL,
  PRIMARY KEY (pid, sid)
);

CREATE TABLE contract_pattern_modules (
  pid INT NOT NULL,
  mid INT NOT NULL,
  PRIMARY KEY (pid, mid)
);

CREATE TABLE contract_pattern_named_numbers (
  id INT NOT NULL AUTO_INCREMENT,
  title VARCHAR(150) NOT NULL DEFAULT '',
  comment VARCHAR(250) NOT NULL DEFAULT '',
  ln INT NOT NULL DEFAULT 0,
  count_number INT NOT NULL DEFAULT 0,
  PRIMARY KEY (id)
);

CREATE TABLE contract_remove_rule (
  id INT NOT NULL AUTO_INCREMENT,
  title VARCHAR(150) NOT NULL DEFAULT '',
  comment VARCHAR(250) NOT NULL DEFAULT '',
  date_from DATETIME,
  date_to DATETIME,
  labels VARCHAR(250),
  statuses VARCHAR(250),
  rule_type TINYINT NOT NULL DEFAULT 0,
  type_remove_by_time TINYINT NOT NULL DEFAULT 0,
  time_count INT NOT NULL DEFAULT 0,
  balance DECIMAL(15,2),
  PRIMARY KEY (id)
);

-- Tariffs of the contract.

CREATE TABLE contract_tariff (
  id INT NOT NULL AUTO_INCREMENT,
  cid INT NOT NULL,
  tpid INT NOT NULL,
  date1 DATE,
  date2 DATE,
  comment VARCHAR(250) NOT NULL DEFAULT '',
  pos INT NOT NULL DEFAULT 0,
  emid INT NOT NULL DEFAULT 0,
  eid INT NOT NULL DEFAULT 0,
  replaced_from INT,
  tariff_group_id INT NOT NULL DEFAULT 0,
  PRIMARY KEY (id),
  KEY cid (cid),
  KEY tpid (tpid)
);

CREATE TABLE contract_tariff_vars (
  contract_tariff_id INT NOT NULL,
  tariff_var_id INT NOT NULL,
  value TEXT,
  PRIMARY KEY (contract_tariff_id, tariff_var_id)
);

CREATE TABLE contract_tariff_counter (
  contract_tariff_id INT NOT NULL,
  module_id INT NOT NULL,
  node_key VARCHAR(100) NOT NULL,
  title VARCHAR(250) NOT NULL DEFAULT '',
  counter_type VARCHAR(20) NOT NULL,
  entity_id INT NOT NULL DEFAULT 0,
  value VARCHAR(100),
  redefined TINYINT(1) NOT NULL DEFAULT 0,
  PRIMARY KEY (contract_tariff_id, module_id, node_key, entity_id)
);

CREATE TABLE contract_tariff_group (
  id INT NOT NULL AUTO_INCREMENT,
  cid INT NOT NULL,
  gid INT NOT NULL,
  date1 DATE,
  date2 DATE,
  PRIMARY KEY (id),
  KEY cid (cid)
);

CREATE TABLE contract_tree_link (
  id INT NOT NULL AUTO_INCREMENT,
  cid INT NOT NULL,
  tree_id INT NOT NULL,
  date1 DATE,
  date2 DATE,
  emid INT NOT NULL DEFAULT 0,
  eid INT NOT NULL DEFAULT 0,
  pos INT NOT NULL DEFAULT 0,
  title VARCHAR(150) NOT NULL DEFAULT '',
  title_web VARCHAR(150),
  config TEXT,
  PRIMARY KEY (id),
  KEY cid (cid),
  KEY tree_id (tree_id)
);

-- Objects of contracts.

CREATE TABLE object (
  id INT NOT NULL AUTO_INCREMENT,
  cid INT NOT NULL,
  type_id INT NOT NULL,
  title VARCHAR(250) NOT NULL DEFAULT '',
  date1 DATE,
  date2 DATE,
  status TINYINT NOT NULL DEFAULT 0,
  status_date DATE,
  PRIMARY KEY (id),
  KEY cid (cid)
);

CREATE TABLE object_type (
  id INT NOT NULL AUTO_INCREMENT,
  title VARCHAR(150) NOT NULL DEFAULT '',
  name_macros VARCHAR(250) NOT NULL DEFAULT '',
  comment VARCHAR(250) NOT NULL DEFAULT '',
  ishidden TINYINT(1) NOT NULL DEFAULT 0,
  PRIMARY KEY (id)
);

CREATE TABLE object_type_module (
  type_id INT NOT NULL,
  mid INT NOT NULL,
  PRIMARY KEY (type_id, mid)
);

CREATE TABLE object_param (
  id INT NOT NULL AUTO_INCREMENT,
  title VARCHAR(150) NOT NULL DEFAULT '',
  type INT NOT NULL DEFAULT 1,
  history TINYINT(1) NOT NULL DEFAULT 0,
  comment VARCHAR(250) NOT NULL DEFAULT '',
  PRIMARY KEY (id)
);

CREATE TABLE object_type_param (
  type_id INT NOT NULL,
  param_id INT NOT NULL,
  pos INT NOT NULL DEFAULT 0,
  PRIMARY KEY (type_id, param_id)
);

CREATE TABLE object_list_value (
  id INT NOT NULL AUTO_INCREMENT,
  param_id INT NOT NULL,
  title VARCHAR(250) NOT NULL DEFAULT '',
  PRIMARY KEY (id),
  KEY param_id (param_id)
);

CREATE TABLE object_param_log (
  object_id INT NOT NULL,
  param_id INT NOT NULL,
  dt DATETIME NOT NULL,
  uid INT NOT NULL DEFAULT 0,
  value TEXT,
  KEY object_param (object_id, param_id)
);

CREATE TABLE object_param_value_text (
  object_id INT NOT NULL,
  param_id INT NOT NULL,
  value TEXT,
  PRIMARY KEY (object_id, param_id)
);

CREATE TABLE object_param_value_boolean (
  object_id INT NOT NULL,
  param_id INT NOT NULL,
  value TINYINT(1) NOT NULL DEFAULT 0,
  PRIMARY KEY (object_id, param_id)
);

CREATE TABLE object_param_value_date (
  object_id INT NOT NULL,
  param_id INT NOT NULL,
  value DATE,
  PRIMARY KEY (object_id, param_id)
);

CREATE TABLE object_param_value_list (
  object_id INT NOT NULL,
  param_id INT NOT NULL,
  value INT NOT NULL DEFAULT 0,
  PRIMARY KEY (object_id, param_id)
);

CREATE TABLE object_param_value_address (
  object_id INT NOT NULL,
  param_id INT NOT NULL,
  houseId INT NOT NULL DEFAULT 0,
  flat VARCHAR(10) NOT NULL DEFAULT '',
  room VARCHAR(10) NOT NULL DEFAULT '',
  pod INT NOT NULL DEFAULT 0,
  floor INT NOT NULL DEFAULT 0,
  comment VARCHAR(250) NOT NULL DEFAULT '',
  address VARCHAR(500) NOT NULL DEFAULT '',
  formatKey VARCHAR(50),
  PRIMARY KEY (object_id, param_id),
  KEY houseId (houseId)
);

-- Customers.

CREATE TABLE customer (
  id INT NOT NULL AUTO_INCREMENT,
  type VARCHAR(10) NOT NULL DEFAULT 'fiz',
  data MEDIUMTEXT,
  PRIMARY KEY (id)
);

CREATE TABLE customer_link (
  customer_id INT NOT NULL,
  contract_id INT NOT NULL,
  account BIGINT NOT NULL DEFAULT 0,
  date_from DATETIME NOT NULL,
  date_to DATETIME,
  KEY customer_id (customer_id),
  KEY contract_id (contract_id)
);

CREATE TABLE customer_account (
  account BIGINT NOT NULL AUTO_INCREMENT,
  customer_id INT NOT NULL DEFAULT 0,
  user_id INT NOT NULL DEFAULT 0,
  PRIMARY KEY (account),
  KEY customer_id (customer_id)
);

CREATE TABLE customer_log (
  id INT NOT NULL AUTO_INCREMENT,
  customer_id INT NOT NULL,
  field_key VARCHAR(250) NOT NULL,
  field_uuid VARCHAR(64) NOT NULL DEFAULT '',
  field_value TEXT,
  old TINYINT(1) NOT NULL DEFAULT 0,
  user_id INT NOT NULL DEFAULT 0,
  update_time DATETIME NOT NULL,
  PRIMARY KEY (id),
  KEY customer_key (customer_id, field_key)
);

-- Part tariff: tariff plans, groups, trees, labels, variables, options and time types.

CREATE TABLE tariff_tree (
  id INT NOT NULL AUTO_INCREMENT,
  parent_tree INT NOT NULL DEFAULT 0,
  PRIMARY KEY (id),
  KEY parent_tree (parent_tree)
);

CREATE TABLE tariff_plan (
  id INT NOT NULL AUTO_INCREMENT,
  title VARCHAR(250) NOT NULL DEFAULT '',
  title_web VARCHAR(250),
  actual TINYINT NOT NULL DEFAULT 1,
  lm BIGINT NOT NULL DEFAULT 0,
  contract_label_ids VARCHAR(250) NOT NULL DEFAULT '',
  pattern VARCHAR(250),
  face TINYINT NOT NULL DEFAULT 0,
  config TEXT,
  comment VARCHAR(250),
  description TEXT,
  tree_id INT NOT NULL DEFAULT 0,
  PRIMARY KEY (id),
  KEY tree_id (tree_id)
);

CREATE TABLE module_tariff_tree (
  id INT NOT NULL AUTO_INCREMENT,
  mid INT NOT NULL,
  tree_id INT NOT NULL,
  parent_tree INT NOT NULL DEFAULT 0,
  lm BIGINT NOT NULL DEFAULT 0,
  data TEXT,
  PRIMARY KEY (id),
  KEY tree_mid (tree_id, mid),
  KEY parent_tree (parent_tree)
);

CREATE TABLE mtree_node (
  id INT NOT NULL AUTO_INCREMENT,
  parent_node INT NOT NULL DEFAULT 0,
  mtree_id INT NOT NULL,
  type VARCHAR(100) NOT NULL DEFAULT '',
  data TEXT,
  pos INT NOT NULL DEFAULT 0,
  PRIMARY KEY (id),
  KEY mtree_id (mtree_id),
  KEY parent_node (parent_node)
);

CREATE TABLE tariff_label (
  id INT NOT NULL AUTO_INCREMENT,
  parent_id INT NOT NULL DEFAULT 0,
  title VARCHAR(250) NOT NULL DEFAULT '',
  PRIMARY KEY (id)
);

CREATE TABLE tariff_label_link (
  tariff_id INT NOT NULL,
  label_id INT NOT NULL,
  PRIMARY KEY (tariff_id, label_id),
  KEY label_id (label_id)
);

CREATE TABLE tariff_group (
  id INT NOT NULL AUTO_INCREMENT,
  title VARCHAR(250) NOT NULL DEFAULT '',
  tm INT NOT NULL DEFAULT 0,
  df INT NOT NULL DEFAULT 0,
  pos INT NOT NULL DEFAULT 0,
  domain_id INT NOT NULL DEFAULT 0,
  PRIMARY KEY (id)
);

CREATE TABLE tariff_group_tariff (
  tgid INT NOT NULL,
  tpid INT NOT NULL,
  date1 DATE,
  date2 DATE,
  comment VARCHAR(250),
  KEY tgid (tgid),
  KEY tpid (tpid)
);

-- Tariff plan variables; a copy on a child plan points to its source through up_id and top_id.
CREATE TABLE tariff_vars (
  id INT NOT NULL AUTO_INCREMENT,
  title VARCHAR(250) NOT NULL DEFAULT '',
  tariff_id INT NOT NULL DEFAULT 0,
  module_id INT NOT NULL DEFAULT 0,
  type VARCHAR(50) NOT NULL DEFAULT '',
  up_id INT NOT NULL DEFAULT 0,
  top_id INT NOT NULL DEFAULT 0,
  default_value TEXT,
  parent_default_value TEXT,
  PRIMARY KEY (id),
  KEY tariff_id (tariff_id),
  KEY top_id (top_id)
);

CREATE TABLE tariff_vars_value (
  tariff_var_id INT NOT NULL,
  date_from DATE,
  date_to DATE,
  value TEXT,
  KEY tariff_var_id (tariff_var_id)
);

CREATE TABLE tariff_option (
  id INT NOT NULL AUTO_INCREMENT,
  title VARCHAR(250) NOT NULL DEFAULT '',
  tariff_ids TEXT,
  contract_labels TEXT,
  comment VARCHAR(250),
  description TEXT,
  config TEXT,
  date1 DATE,
  date2 DATE,
  depends TEXT,
  incompatible TEXT,
  hideForWeb TINYINT(1) NOT NULL DEFAULT 0,
  hide_for_web_contract_labels TEXT,
  hideForWebContractGroupsMode TINYINT NOT NULL DEFAULT 0,
  tariff_option_group_id VARCHAR(100),
  tariff_option_no_used TINYINT(1) NOT NULL DEFAULT 0,
  PRIMARY KEY (id)
);

CREATE TABLE tariff_option_activate_mode (
  id INT NOT NULL AUTO_INCREMENT,
  option_id INT NOT NULL,
  title VARCHAR(250) NOT NULL DEFAULT '',
  charge_type_id INT NOT NULL DEFAULT 0,
  charge_summa DECIMAL(15,2) NOT NULL DEFAULT 0,
  period_mode TINYINT NOT NULL DEFAULT 0,
  period_col INT NOT NULL DEFAULT 0,
  period_activate VARCHAR(250),
  deactivation_mode TINYINT NOT NULL DEFAULT 0,
  reactivation_mode TINYINT NOT NULL DEFAULT 0,
  delete_mode TINYINT NOT NULL DEFAULT 0,
  delete_charge_mode TINYINT NOT NULL DEFAULT 0,
  date1 DATE,
  date2 DATE,
  PRIMARY KEY (id),
  KEY option_id (option_id)
);

CREATE TABLE contract_tariff_option (
  id INT NOT NULL AUTO_INCREMENT,
  cid INT NOT NULL,
  time_from DATETIME,
  time_to DATETIME,
  option_id INT NOT NULL,
  activated_mode INT NOT NULL DEFAULT 0,
  activated_time DATETIME,
  deactivated_time DATETIME,
  charge_id INT NOT NULL DEFAULT 0,
  summa DECIMAL(15,2) NOT NULL DEFAULT 0,
  uid INT NOT NULL DEFAULT 0,
  option_comment VARCHAR(250),
  PRIMARY KEY (id),
  KEY cid (cid)
);

CREATE TABLE time_type (
  id INT NOT NULL AUTO_INCREMENT,
  title VARCHAR(250) NOT NULL DEFAULT '',
  data TEXT,
  PRIMARY KEY (id)
);

CREATE TABLE time_range (
  id INT NOT NULL AUTO_INCREMENT,
  title VARCHAR(250) NOT NULL DEFAULT '',
  PRIMARY KEY (id)
);

-- range maps, cost maps, voice zone codes and destinations (base.phone): tables of the kernel
-- (range_map, cost_map, the rest ending in _0) and of module 1 (all ending in _1)
CREATE TABLE range_map (
  id INT NOT NULL AUTO_INCREMENT,
  title VARCHAR(250) NOT NULL DEFAULT '',
  PRIMARY KEY (id)
);

CREATE TABLE range_map_item_0 (
  id INT NOT NULL AUTO_INCREMENT,
  mapId INT NOT NULL,
  rangeFrom VARCHAR(50) NOT NULL,
  rangeTo VARCHAR(50) NOT NULL,
  dateFrom DATE,
  dateTo DATE,
  title VARCHAR(250),
  comment VARCHAR(250),
  PRIMARY KEY (id),
  KEY mapId (mapId)
);

CREATE TABLE cost_map (
  id INT NOT NULL AUTO_INCREMENT,
  title VARCHAR(250) NOT NULL DEFAULT '',
  PRIMARY KEY (id)
);

CREATE TABLE cost_map_item_0 (
  id INT NOT NULL AUTO_INCREMENT,
  map_id INT NOT NULL,
  code VARCHAR(20) NOT NULL,
  cost DECIMAL(15,5),
  title VARCHAR(250),
  comment VARCHAR(250),
  PRIMARY KEY (id),
  KEY map_code (map_id, code)
);

CREATE TABLE geographic_code_0 (
  code VARCHAR(20) NOT NULL,
  dest_id INT NOT NULL,
  start_level TINYINT NOT NULL,
  end_level TINYINT NOT NULL,
  PRIMARY KEY (code)
);

CREATE TABLE dest_0 (
  id INT NOT NULL AUTO_INCREMENT,
  title VARCHAR(250) NOT NULL DEFAULT '',
  PRIMARY KEY (id)
);

CREATE TABLE range_map_1 LIKE range_map;
CREATE TABLE range_map_item_1 LIKE range_map_item_0;
CREATE TABLE cost_map_1 LIKE cost_map;
CREATE TABLE cost_map_item_1 LIKE cost_map_item_0;
CREATE TABLE geographic_code_1 LIKE geographic_code_0;
CREATE TABLE dest_1 LIKE dest_0;

-- admin: users' rights, roles, menus, request logs, error log, scripts, dynamic code, directories,
-- tables, mail, licences, updater tasks, plugin Dispatch

-- roles, permission kits, action groups (bgsecure)
CREATE TABLE role (
  id INT NOT NULL AUTO_INCREMENT,
  title VARCHAR(250) NOT NULL DEFAULT '',
  menu_id INT NOT NULL DEFAULT 0,
  childs TEXT,
  permission_kit_ids TEXT,
  PRIMARY KEY (id)
);

CREATE TABLE permission_kit (
  id INT NOT NULL AUTO_INCREMENT,
  title VARCHAR(250) NOT NULL DEFAULT '',
  contract_labels TEXT,
  domens TEXT,
  bgs_action_ids TEXT,
  bgs_group_action_ids TEXT,
  pids TEXT,
  contract_objects TEXT,
  description TEXT,
  PRIMARY KEY (id)
);

CREATE TABLE bgs_action_group (
  id INT NOT NULL AUTO_INCREMENT,
  title VARCHAR(250) NOT NULL DEFAULT '',
  bgs_action_ids TEXT,
  PRIMARY KEY (id)
);

CREATE TABLE bgs_user_action (
  uid INT NOT NULL DEFAULT 0,
  bgs_action_group_id INT NOT NULL DEFAULT 0,
  mid VARCHAR(50) NOT NULL,
  aid VARCHAR(100) NOT NULL,
  KEY uid (uid),
  KEY bgs_action_group_id (bgs_action_group_id)
);

CREATE TABLE bgs_user_action_expression (
  id INT NOT NULL AUTO_INCREMENT,
  component_id VARCHAR(100) NOT NULL DEFAULT '',
  title VARCHAR(250) NOT NULL DEFAULT '',
  service_id INT NOT NULL DEFAULT 0,
  service_name VARCHAR(250) NOT NULL DEFAULT '',
  service_operation VARCHAR(250) NOT NULL DEFAULT '',
  service_expression TEXT,
  PRIMARY KEY (id),
  KEY component_id (component_id)
);

CREATE TABLE bgs_user_group (
  uid INT NOT NULL,
  gid INT NOT NULL,
  PRIMARY KEY (uid, gid)
);

-- rights from the action files (SynchronizeXmlActionWithDatabase)
CREATE TABLE user_group_right (
  id INT NOT NULL AUTO_INCREMENT,
  parent_id INT NOT NULL DEFAULT 0,
  module_id INT NOT NULL DEFAULT 0,
  title VARCHAR(250) NOT NULL DEFAULT '',
  type TINYINT NOT NULL DEFAULT 0,
  PRIMARY KEY (id),
  KEY parent_id (parent_id)
);

CREATE TABLE user_right_rule (
  id INT NOT NULL AUTO_INCREMENT,
  group_id INT NOT NULL,
  module_id INT NOT NULL DEFAULT 0,
  title VARCHAR(250) NOT NULL DEFAULT '',
  type TINYINT NOT NULL DEFAULT 0,
  active TINYINT(1) NOT NULL DEFAULT 1,
  rule TEXT,
  PRIMARY KEY (id),
  KEY group_id (group_id)
);

-- old-protocol user groups and action rights
CREATE TABLE user_group (
  gr_code INT NOT NULL AUTO_INCREMENT,
  gr_name VARCHAR(250) NOT NULL DEFAULT '',
  PRIMARY KEY (gr_code)
);

CREATE TABLE user_group_entry (
  gr_code INT NOT NULL,
  parent_gr_code INT NOT NULL,
  KEY parent_gr_code (parent_gr_code)
);

CREATE TABLE user_group_member (
  user_id INT NOT NULL,
  gr_code INT NOT NULL,
  KEY user_id (user_id)
);

CREATE TABLE user_user_access (
  user_id INT NOT NULL,
  ma_id VARCHAR(100) NOT NULL,
  KEY user_id (user_id)
);

CREATE TABLE user_group_access (
  gr_code INT NOT NULL,
  ma_id VARCHAR(100) NOT NULL,
  KEY gr_code (gr_code)
);

CREATE TABLE user_module_action (
  id VARCHAR(100) NOT NULL,
  description VARCHAR(250) NOT NULL DEFAULT '',
  module VARCHAR(100) NOT NULL DEFAULT '',
  action VARCHAR(100) NOT NULL DEFAULT '',
  type TINYINT NOT NULL DEFAULT 1,
  PRIMARY KEY (id)
);

-- menus and menu restrictions
CREATE TABLE bgs_menu (
  id INT NOT NULL AUTO_INCREMENT,
  title VARCHAR(250) NOT NULL DEFAULT '',
  data LONGTEXT,
  `default` TINYINT(1) NOT NULL DEFAULT 0,
  PRIMARY KEY (id)
);

CREATE TABLE user_menu (
  uid INT NOT NULL,
  menu_id VARCHAR(250) NOT NULL,
  hidden TINYINT(1) NOT NULL DEFAULT 1,
  KEY uid (uid)
);

CREATE TABLE bgs_group_menu (
  gid INT NOT NULL,
  menu_id VARCHAR(250) NOT NULL,
  hidden TINYINT(1) NOT NULL DEFAULT 1,
  KEY gid (gid)
);

-- request recordings, unregistered requests, running actions
CREATE TABLE bgs_request_record (
  id INT NOT NULL AUTO_INCREMENT,
  start_record_time DATETIME,
  stop_record_time DATETIME NULL,
  all_actions_count INT NOT NULL DEFAULT 0,
  actions LONGTEXT,
  title VARCHAR(250) NOT NULL DEFAULT '',
  user_id INT NOT NULL DEFAULT 0,
  PRIMARY KEY (id)
);

CREATE TABLE bgs_request_unregistration (
  module_id VARCHAR(50) NOT NULL DEFAULT '',
  moduleName VARCHAR(250),
  action VARCHAR(250),
  service VARCHAR(250),
  operation VARCHAR(250),
  contract_id INT NOT NULL DEFAULT 0,
  user_id INT NOT NULL DEFAULT 0,
  last_time DATETIME
);

CREATE TABLE server_current_actions (
  id INT NOT NULL AUTO_INCREMENT,
  action VARCHAR(250) NOT NULL DEFAULT '',
  query TEXT,
  uid INT NOT NULL DEFAULT 0,
  u_name VARCHAR(250) NOT NULL DEFAULT '',
  mid INT NOT NULL DEFAULT 0,
  m_title VARCHAR(250) NOT NULL DEFAULT '',
  dtime DATETIME,
  PRIMARY KEY (id)
);

-- errors of periodic processing
CREATE TABLE periodic_errors (
  id INT NOT NULL AUTO_INCREMENT,
  calc_date DATE,
  subject VARCHAR(250) NOT NULL DEFAULT '',
  text LONGTEXT,
  marker VARCHAR(250) NOT NULL DEFAULT '',
  reg_time DATE,
  PRIMARY KEY (id),
  KEY calc_date (calc_date)
);

-- scripts
CREATE TABLE script (
  id INT NOT NULL AUTO_INCREMENT,
  title VARCHAR(250) NOT NULL DEFAULT '',
  PRIMARY KEY (id)
);

CREATE TABLE script_function (
  id INT NOT NULL AUTO_INCREMENT,
  script_id INT NOT NULL DEFAULT 0,
  title VARCHAR(250) NOT NULL DEFAULT '',
  code LONGTEXT,
  user_id INT NOT NULL DEFAULT 0,
  change_time TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
  PRIMARY KEY (id),
  KEY script_id (script_id)
);

CREATE TABLE script_function_event_type (
  fid INT NOT NULL,
  mid VARCHAR(50) NOT NULL,
  event_id VARCHAR(100) NOT NULL,
  KEY fid (fid)
);

CREATE TABLE script_event_type (
  id INT NOT NULL AUTO_INCREMENT,
  mid VARCHAR(50) NOT NULL DEFAULT '0',
  event_id VARCHAR(100) NOT NULL,
  title VARCHAR(250) NOT NULL DEFAULT '',
  event_mode TINYINT NOT NULL DEFAULT 0,
  PRIMARY KEY (id)
);

-- event types for binding scripts (event_id - event class): mode 1 - handlers of a script, 0 - global handlers
INSERT INTO script_event_type (mid, event_id, title, event_mode) VALUES
('0', 'ru.seltevo.bgbilling.kernel.contract.api.common.event.ContractModifiedEvent', 'Договор изменён', 1),
('0', 'ru.seltevo.bgbilling.kernel.event.events.ContractStatusChangedEvent', 'Статус договора изменён', 1),
('0', 'ru.seltevo.bgbilling.kernel.event.events.ContractParamChangedEvent', 'Параметр договора изменён', 1),
('0', 'ru.seltevo.bgbilling.kernel.contract.balance.server.event.PaymentEvent', 'Платёж', 1),
('0', 'ru.seltevo.bgbilling.kernel.contract.balance.server.event.ChargeEvent', 'Расход', 1),
('0', 'ru.seltevo.bgbilling.kernel.event.events.LimitChangedEvent', 'Лимит договора изменён', 1),
('0', 'ru.seltevo.bgbilling.kernel.tariff.server.event.ContractTariffChangedEvent', 'Тариф договора изменён', 1),
('0', 'ru.seltevo.bgbilling.kernel.event.events.GetAdditionalActionListEvent', 'Список дополнительных действий', 1),
('0', 'ru.seltevo.bgbilling.kernel.event.events.AdditionalActionEvent', 'Дополнительное действие', 1),
('0', 'ru.seltevo.bgbilling.kernel.contract.api.common.event.ContractModifiedEvent', 'Договор изменён', 0),
('0', 'ru.seltevo.bgbilling.kernel.event.events.ContractStatusChangedEvent', 'Статус договора изменён', 0),
('0', 'ru.seltevo.bgbilling.kernel.event.events.ContractParamChangedEvent', 'Параметр договора изменён', 0),
('0', 'ru.seltevo.bgbilling.kernel.contract.balance.server.event.PaymentEvent', 'Платёж', 0),
('0', 'ru.seltevo.bgbilling.kernel.contract.balance.server.event.ChargeEvent', 'Расход', 0),
('0', 'ru.seltevo.bgbilling.kernel.event.events.LimitChangedEvent', 'Лимит договора изменён', 0),
('0', 'ru.seltevo.bgbilling.kernel.tariff.server.event.ContractTariffChangedEvent', 'Тариф договора изменён', 0),
('0', 'ru.seltevo.bgbilling.kernel.event.events.GetAdditionalActionListEvent', 'Список дополнительных действий', 0),
('0', 'ru.seltevo.bgbilling.kernel.event.events.AdditionalActionEvent', 'Дополнительное действие', 0),
('0', 'ru.seltevo.bgbilling.kernel.event.events.TimerEvent', 'Таймер', 0);

CREATE TABLE event_script_link (
  id INT NOT NULL AUTO_INCREMENT,
  title VARCHAR(250) NOT NULL DEFAULT '',
  enable TINYINT(1) NOT NULL DEFAULT 1,
  script_id INT NOT NULL DEFAULT 0,
  event_key VARCHAR(150) NOT NULL DEFAULT '',
  class_name VARCHAR(250) NOT NULL DEFAULT '',
  PRIMARY KEY (id)
);

CREATE TABLE global_script (
  id INT NOT NULL AUTO_INCREMENT,
  title VARCHAR(250) NOT NULL DEFAULT '',
  script LONGTEXT,
  user_id INT NOT NULL DEFAULT 0,
  change_time TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
  PRIMARY KEY (id)
);

CREATE TABLE global_script_link (
  id INT NOT NULL AUTO_INCREMENT,
  title VARCHAR(250) NOT NULL DEFAULT '',
  class_name VARCHAR(250) NOT NULL DEFAULT '',
  PRIMARY KEY (id)
);

CREATE TABLE script_library (
  id INT NOT NULL AUTO_INCREMENT,
  name VARCHAR(150) NOT NULL,
  title VARCHAR(250) NOT NULL DEFAULT '',
  script LONGTEXT,
  user_id INT NOT NULL DEFAULT 0,
  change_time TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
  PRIMARY KEY (id),
  UNIQUE KEY name (name)
);

CREATE TABLE script_backup (
  id INT NOT NULL AUTO_INCREMENT,
  script_id INT NOT NULL,
  title VARCHAR(250) NOT NULL DEFAULT '',
  script LONGTEXT,
  user_id INT NOT NULL DEFAULT 0,
  comment TEXT,
  type TINYINT NOT NULL DEFAULT 0,
  change_time TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
  PRIMARY KEY (id),
  UNIQUE KEY script_type_title (script_id, type, title)
);

-- dynamic code
CREATE TABLE script_classes (
  name VARCHAR(250) NOT NULL,
  data LONGBLOB,
  last_mod BIGINT NOT NULL DEFAULT 0,
  PRIMARY KEY (name)
);

CREATE TABLE script_classes_ifaces (
  name VARCHAR(250) NOT NULL,
  iface VARCHAR(250) NOT NULL,
  KEY name (name),
  KEY iface (iface)
);

CREATE TABLE script_compile_exclude (
  resource VARCHAR(250) NOT NULL,
  PRIMARY KEY (resource)
);

CREATE TABLE script_custom_template (
  id INT NOT NULL AUTO_INCREMENT,
  title VARCHAR(250) NOT NULL DEFAULT '',
  create_date DATETIME,
  date_last_mod DATETIME,
  user_id INT NOT NULL DEFAULT 0,
  template_data LONGTEXT,
  comment TEXT,
  extension VARCHAR(50) NOT NULL DEFAULT '',
  PRIMARY KEY (id)
);

-- directories
CREATE TABLE contract_comment_patterns (
  id INT NOT NULL AUTO_INCREMENT,
  title VARCHAR(250) NOT NULL DEFAULT '',
  pat TEXT,
  PRIMARY KEY (id)
);

CREATE TABLE tariff_option_group (
  id VARCHAR(36) NOT NULL,
  group_title VARCHAR(250) NOT NULL DEFAULT '',
  group_description TEXT,
  PRIMARY KEY (id)
);

CREATE TABLE register_group (
  id INT NOT NULL AUTO_INCREMENT,
  title VARCHAR(250) NOT NULL DEFAULT '',
  PRIMARY KEY (id)
);

-- user table layouts
CREATE TABLE user_tables (
  user_id INT NOT NULL,
  table_module VARCHAR(150) NOT NULL,
  table_id VARCHAR(250) NOT NULL,
  widths TEXT,
  positions TEXT,
  hiddens TEXT,
  PRIMARY KEY (user_id, table_module, table_id)
);

-- mail
CREATE TABLE mail_config (
  component_id VARCHAR(250) NOT NULL,
  module_id INT NOT NULL DEFAULT 0,
  `key` VARCHAR(150) NOT NULL,
  subject_mode VARCHAR(20) NOT NULL DEFAULT 'DEFAULT',
  subject_custom TEXT,
  pattern_mode VARCHAR(20) NOT NULL DEFAULT 'DEFAULT',
  pattern_custom LONGTEXT,
  handler_mode VARCHAR(20) NOT NULL DEFAULT 'DEFAULT',
  handler_custom VARCHAR(250),
  handler_params TEXT,
  PRIMARY KEY (component_id, module_id, `key`)
);

-- licences kept in the database
CREATE TABLE license (
  id INT NOT NULL,
  active TINYINT(1) NOT NULL DEFAULT 0,
  dt DATETIME,
  count INT NOT NULL DEFAULT 0,
  hash VARCHAR(100) NOT NULL DEFAULT '',
  encryptData LONGTEXT,
  plainData LONGTEXT,
  PRIMARY KEY (id)
);

-- updater tasks
CREATE TABLE updater_task (
  id INT NOT NULL AUTO_INCREMENT,
  task_class VARCHAR(250) NOT NULL DEFAULT '',
  title VARCHAR(250) NOT NULL DEFAULT '',
  comment TEXT,
  run_date DATETIME,
  status VARCHAR(20) NOT NULL DEFAULT 'NEW',
  PRIMARY KEY (id)
);

CREATE TABLE updater_task_log (
  id INT NOT NULL AUTO_INCREMENT,
  task_id INT NOT NULL,
  run_date DATETIME,
  status VARCHAR(20) NOT NULL DEFAULT 'NEW',
  user_id INT NOT NULL DEFAULT 0,
  data LONGTEXT,
  PRIMARY KEY (id),
  KEY task_id (task_id)
);

-- plugin Dispatch
CREATE TABLE dispatch (
  id INT NOT NULL AUTO_INCREMENT,
  title VARCHAR(250) NOT NULL DEFAULT '',
  conditions TEXT,
  PRIMARY KEY (id)
);

-- oss: address directory, entity specs and attributes, domains, XSL patterns,
-- product and service specs, products, services, IP/VLAN/phone resources, devices and ports.

-- address directory
CREATE TABLE address_country (
  id INT NOT NULL AUTO_INCREMENT,
  title VARCHAR(150) DEFAULT '',
  PRIMARY KEY (id)
);

CREATE TABLE address_city (
  id INT NOT NULL AUTO_INCREMENT,
  country_id INT NOT NULL DEFAULT 0,
  title_prefix VARCHAR(50) DEFAULT '',
  title VARCHAR(150) DEFAULT '',
  title_suffix VARCHAR(50) DEFAULT '',
  pos INT NOT NULL DEFAULT 0,
  PRIMARY KEY (id),
  KEY country_id (country_id)
);

CREATE TABLE address_area (
  id INT NOT NULL AUTO_INCREMENT,
  cityid INT NOT NULL DEFAULT 0,
  title_prefix VARCHAR(50) DEFAULT '',
  title VARCHAR(150) DEFAULT '',
  title_suffix VARCHAR(50) DEFAULT '',
  PRIMARY KEY (id),
  KEY cityid (cityid)
);

CREATE TABLE address_quarter (
  id INT NOT NULL AUTO_INCREMENT,
  cityid INT NOT NULL DEFAULT 0,
  title_prefix VARCHAR(50) DEFAULT '',
  title VARCHAR(150) DEFAULT '',
  title_suffix VARCHAR(50) DEFAULT '',
  PRIMARY KEY (id),
  KEY cityid (cityid)
);

CREATE TABLE address_street (
  id INT NOT NULL AUTO_INCREMENT,
  cityid INT NOT NULL DEFAULT 0,
  title_prefix VARCHAR(50) DEFAULT '',
  title VARCHAR(150) DEFAULT '',
  title_suffix VARCHAR(50) DEFAULT '',
  p_index VARCHAR(10) DEFAULT '',
  PRIMARY KEY (id),
  KEY cityid (cityid)
);

CREATE TABLE address_house (
  id INT NOT NULL AUTO_INCREMENT,
  street_id INT NOT NULL DEFAULT 0,
  areaid INT NOT NULL DEFAULT 0,
  quarterid INT NOT NULL DEFAULT 0,
  house INT NOT NULL DEFAULT 0,
  frac VARCHAR(30) DEFAULT '',
  box_index VARCHAR(10) DEFAULT '',
  amount INT NOT NULL DEFAULT 0,
  pod_count INT NOT NULL DEFAULT 0,
  comment TEXT,
  PRIMARY KEY (id),
  KEY street (street_id, house, frac),
  KEY areaid (areaid),
  KEY quarterid (quarterid)
);

CREATE TABLE address_config (
  table_id VARCHAR(50) NOT NULL,
  record_id INT NOT NULL,
  `key` VARCHAR(100) NOT NULL,
  value TEXT,
  PRIMARY KEY (table_id, record_id, `key`)
);

CREATE TABLE house_coordinates (
  house_id INT NOT NULL,
  latitude DOUBLE NOT NULL DEFAULT 0,
  longitude DOUBLE NOT NULL DEFAULT 0,
  PRIMARY KEY (house_id)
);

-- domains
CREATE TABLE domain (
  id INT NOT NULL AUTO_INCREMENT,
  parentId INT NOT NULL DEFAULT 0,
  title VARCHAR(250) NOT NULL,
  comment TEXT,
  PRIMARY KEY (id),
  KEY parentId (parentId)
);

-- XSL patterns
CREATE TABLE xsl_pattern (
  name VARCHAR(250) NOT NULL,
  update_time BIGINT NOT NULL DEFAULT 0,
  data LONGTEXT,
  PRIMARY KEY (name)
);

-- entity specs and attribute values (attribute tables without suffix: the specs of products and services)
CREATE TABLE entity (
  id INT NOT NULL AUTO_INCREMENT,
  entitySpecId INT NOT NULL DEFAULT 0,
  title VARCHAR(250) DEFAULT '',
  PRIMARY KEY (id)
);

CREATE TABLE entity_spec (
  id INT NOT NULL AUTO_INCREMENT,
  title VARCHAR(250) NOT NULL,
  comment TEXT,
  PRIMARY KEY (id)
);

CREATE TABLE entity_spec_attr (
  id INT NOT NULL AUTO_INCREMENT,
  title VARCHAR(250) NOT NULL,
  type INT NOT NULL,
  comment TEXT,
  PRIMARY KEY (id)
);

CREATE TABLE entity_spec_attr_link (
  entitySpecId INT NOT NULL,
  entitySpecAttrId INT NOT NULL,
  pos INT NOT NULL DEFAULT 0,
  PRIMARY KEY (entitySpecId, entitySpecAttrId)
);

CREATE TABLE entity_spec_attr_list_item (
  id INT NOT NULL AUTO_INCREMENT,
  entitySpecAttrId INT NOT NULL,
  title VARCHAR(250) NOT NULL,
  PRIMARY KEY (id),
  KEY entitySpecAttrId (entitySpecAttrId)
);

CREATE TABLE entity_attr_text (
  entityId INT NOT NULL,
  entitySpecAttrId INT NOT NULL,
  value TEXT,
  PRIMARY KEY (entityId, entitySpecAttrId)
);

CREATE TABLE entity_attr_int (
  entityId INT NOT NULL,
  entitySpecAttrId INT NOT NULL,
  value INT NOT NULL DEFAULT 0,
  PRIMARY KEY (entityId, entitySpecAttrId)
);

CREATE TABLE entity_attr_boolean (
  entityId INT NOT NULL,
  entitySpecAttrId INT NOT NULL,
  value TINYINT(1) NOT NULL DEFAULT 0,
  PRIMARY KEY (entityId, entitySpecAttrId)
);

CREATE TABLE entity_attr_list (
  entityId INT NOT NULL,
  entitySpecAttrId INT NOT NULL,
  value INT NOT NULL DEFAULT 0,
  PRIMARY KEY (entityId, entitySpecAttrId)
);

CREATE TABLE entity_attr_date (
  entityId INT NOT NULL,
  entitySpecAttrId INT NOT NULL,
  value DATE,
  PRIMARY KEY (entityId, entitySpecAttrId)
);

CREATE TABLE entity_attr_house (
  entityId INT NOT NULL,
  entitySpecAttrId INT NOT NULL,
  value INT NOT NULL DEFAULT 0,
  PRIMARY KEY (entityId, entitySpecAttrId)
);

CREATE TABLE entity_attr_address (
  entityId INT NOT NULL,
  entitySpecAttrId INT NOT NULL,
  houseId INT NOT NULL DEFAULT 0,
  flat VARCHAR(10) DEFAULT '',
  room VARCHAR(10) DEFAULT '',
  pod INT NOT NULL DEFAULT 0,
  floor INT NOT NULL DEFAULT 0,
  comment VARCHAR(250) DEFAULT '',
  title VARCHAR(500) DEFAULT '',
  formatKey VARCHAR(50),
  PRIMARY KEY (entityId, entitySpecAttrId),
  KEY houseId (houseId)
);

CREATE TABLE entity_attr_email (
  entityId INT NOT NULL,
  entitySpecAttrId INT NOT NULL,
  email TEXT,
  PRIMARY KEY (entityId, entitySpecAttrId)
);

CREATE TABLE entity_attr_contract (
  entityId INT NOT NULL,
  entitySpecAttrId INT NOT NULL,
  value INT NOT NULL DEFAULT 0,
  PRIMARY KEY (entityId, entitySpecAttrId)
);

CREATE TABLE entity_attr_phone (
  entityId INT NOT NULL,
  entitySpecAttrId INT NOT NULL,
  value TEXT,
  PRIMARY KEY (entityId, entitySpecAttrId)
);

CREATE TABLE entity_attr_phone_item (
  entityId INT NOT NULL,
  entitySpecAttrId INT NOT NULL,
  pos INT NOT NULL DEFAULT 0,
  phone VARCHAR(30) NOT NULL,
  comment VARCHAR(250) DEFAULT '',
  PRIMARY KEY (entityId, entitySpecAttrId, pos),
  KEY phone (phone)
);

CREATE TABLE entity_attr_multilist_item (
  entityId INT NOT NULL,
  entitySpecAttrId INT NOT NULL,
  value INT NOT NULL,
  PRIMARY KEY (entityId, entitySpecAttrId, value)
);

CREATE TABLE entity_attr_servicing_person (
  entityId INT NOT NULL,
  entitySpecAttrId INT NOT NULL,
  groupId INT NOT NULL,
  userId INT NOT NULL,
  PRIMARY KEY (entityId, entitySpecAttrId, groupId, userId)
);

-- products
CREATE TABLE inv_product_spec (
  id INT NOT NULL AUTO_INCREMENT,
  entityId INT NOT NULL DEFAULT 0,
  moduleId INT NOT NULL DEFAULT 0,
  parentId INT NOT NULL DEFAULT 0,
  periodic TINYINT(1) NOT NULL DEFAULT 0,
  title VARCHAR(250) DEFAULT '',
  identifier VARCHAR(250) DEFAULT '',
  tariffIds TEXT,
  contractLabels TEXT,
  comment TEXT,
  description TEXT,
  dateFrom DATE,
  dateTo DATE,
  depends TEXT,
  incompatible TEXT,
  hideForCustomer TINYINT(1) NOT NULL DEFAULT 0,
  hideForContractLabels TEXT,
  hideForContractGroupsMode INT NOT NULL DEFAULT 0,
  activationByCustomer TINYINT(1) NOT NULL DEFAULT 0,
  deactivationByCustomer TINYINT(1) NOT NULL DEFAULT 0,
  notRealtime TINYINT(1) NOT NULL DEFAULT 0,
  priority INT NOT NULL DEFAULT 0,
  sort INT NOT NULL DEFAULT 0,
  data LONGTEXT NOT NULL DEFAULT '',
  PRIMARY KEY (id),
  KEY moduleId (moduleId),
  KEY parentId (parentId)
);

CREATE TABLE inv_product_spec_activation_mode (
  id INT NOT NULL AUTO_INCREMENT,
  moduleId INT NOT NULL DEFAULT 0,
  productSpecId INT NOT NULL DEFAULT 0,
  title VARCHAR(250) DEFAULT '',
  dateFrom DATE,
  dateTo DATE,
  periodMode INT NOT NULL DEFAULT 0,
  periodAmount INT NOT NULL DEFAULT 0,
  deactivationMode INT NOT NULL DEFAULT 0,
  reactivationMode INT NOT NULL DEFAULT 0,
  PRIMARY KEY (id)
);

CREATE TABLE inv_product_spec_service_link (
  id INT NOT NULL AUTO_INCREMENT,
  productSpecId INT NOT NULL,
  serviceSpecId INT NOT NULL,
  dateFrom DATE,
  dateTo DATE,
  comment TEXT,
  PRIMARY KEY (id),
  KEY productSpecId (productSpecId)
);

CREATE TABLE inv_product (
  id INT NOT NULL AUTO_INCREMENT,
  contractId INT NOT NULL,
  accountId INT NOT NULL DEFAULT 0,
  productSpecId INT NOT NULL,
  activationModeId INT NOT NULL DEFAULT 0,
  timeFrom DATETIME,
  timeTo DATETIME,
  activationTime DATETIME,
  deactivationTime DATETIME,
  userId INT NOT NULL DEFAULT 0,
  deviceState SMALLINT NOT NULL DEFAULT 0,
  comment TEXT,
  PRIMARY KEY (id),
  KEY contractId (contractId),
  KEY productSpecId (productSpecId)
);

CREATE TABLE inv_product_period (
  id INT NOT NULL AUTO_INCREMENT,
  productId INT NOT NULL,
  productSpecId INT NOT NULL DEFAULT 0,
  contractId INT NOT NULL,
  timeFrom DATETIME,
  timeTo DATETIME,
  prolongationTime DATETIME,
  PRIMARY KEY (id),
  KEY product (contractId, productId)
);

-- services
CREATE TABLE inv_service_spec (
  id INT NOT NULL AUTO_INCREMENT,
  entityId INT NOT NULL DEFAULT 0,
  parentId INT NOT NULL DEFAULT 0,
  title VARCHAR(250) DEFAULT '',
  moduleId INT NOT NULL DEFAULT 0,
  identifier VARCHAR(250) DEFAULT '',
  dateFrom DATE,
  dateTo DATE,
  comment TEXT,
  description TEXT,
  PRIMARY KEY (id)
);

CREATE TABLE inv_service (
  id INT NOT NULL AUTO_INCREMENT,
  contractId INT NOT NULL,
  accountId INT NOT NULL DEFAULT 0,
  productId INT NOT NULL DEFAULT 0,
  serviceSpecId INT NOT NULL,
  timeFrom DATETIME,
  timeTo DATETIME,
  deviceState SMALLINT NOT NULL DEFAULT 0,
  PRIMARY KEY (id),
  KEY contract (contractId, productId)
);

-- resources of a module (tables <name>_<moduleId>; here for module 1)
CREATE TABLE inv_ip_category_1 (
  id INT NOT NULL AUTO_INCREMENT,
  parentId INT NOT NULL DEFAULT 0,
  title VARCHAR(250) NOT NULL,
  comment TEXT,
  PRIMARY KEY (id)
);

CREATE TABLE inv_ip_resource_1 (
  id INT NOT NULL AUTO_INCREMENT,
  categoryId INT NOT NULL DEFAULT 0,
  addressFrom VARBINARY(16) NOT NULL,
  addressTo VARBINARY(16) NOT NULL,
  prefixLength SMALLINT NOT NULL DEFAULT 0,
  dateFrom DATE,
  dateTo DATE,
  router VARCHAR(250) DEFAULT '',
  subnetMask VARCHAR(50) DEFAULT '',
  dns VARCHAR(250) DEFAULT '',
  config TEXT,
  comment TEXT,
  dynamic TINYINT(1) NOT NULL DEFAULT 0,
  flags TINYINT NOT NULL DEFAULT 0,
  PRIMARY KEY (id),
  KEY categoryId (categoryId)
);

CREATE TABLE inv_ip_resource_subscription_1 (
  id INT NOT NULL AUTO_INCREMENT,
  ipResourceId INT NOT NULL,
  addressFrom VARBINARY(16) NOT NULL,
  addressTo VARBINARY(16) NOT NULL,
  dateFrom DATE,
  dateTo DATE,
  subscriberId INT NOT NULL DEFAULT 0,
  subscriberTitle VARCHAR(250) DEFAULT '',
  PRIMARY KEY (id),
  KEY ipResourceId (ipResourceId, addressFrom),
  KEY subscriberId (subscriberId)
);

CREATE TABLE inv_ip_resource_subscription_real_1 (
  id INT NOT NULL AUTO_INCREMENT,
  addressFrom VARBINARY(16) NOT NULL,
  addressTo VARBINARY(16) NOT NULL,
  dateFrom DATE,
  dateTo DATE,
  subscriberId INT NOT NULL DEFAULT 0,
  subscriberTitle VARCHAR(250) DEFAULT '',
  PRIMARY KEY (id),
  KEY subscriberId (subscriberId)
);

CREATE TABLE inv_ip_resource_subscription_dyn_1 (
  id BIGINT NOT NULL AUTO_INCREMENT,
  ipResourceId INT NOT NULL,
  connectionId BIGINT NOT NULL,
  address VARBINARY(24) NOT NULL,
  timeFrom DATETIME NOT NULL,
  timeTo DATETIME DEFAULT NULL,
  subscriberId INT NOT NULL,
  subscriberType INT NOT NULL,
  subscriberTitle VARCHAR(150) NOT NULL,
  PRIMARY KEY (id),
  KEY connectionId (connectionId),
  KEY ip (ipResourceId, address),
  KEY period (timeFrom, timeTo),
  KEY subscriber (subscriberId)
);

CREATE TABLE inv_vlan_category_1 (
  id INT NOT NULL AUTO_INCREMENT,
  parentId INT NOT NULL DEFAULT 0,
  title VARCHAR(250) NOT NULL,
  PRIMARY KEY (id)
);

CREATE TABLE inv_vlan_resource_1 (
  id INT NOT NULL AUTO_INCREMENT,
  categoryId INT NOT NULL DEFAULT 0,
  title VARCHAR(250) NOT NULL,
  vlanFrom INT NOT NULL,
  vlanTo INT NOT NULL,
  dateFrom DATE,
  dateTo DATE,
  comment TEXT,
  PRIMARY KEY (id)
);

CREATE TABLE inv_vlan_resource_subscription_1 (
  id INT NOT NULL AUTO_INCREMENT,
  vlanResId INT NOT NULL,
  vlan INT NOT NULL,
  dateFrom DATE,
  dateTo DATE,
  subscriberType SMALLINT NOT NULL DEFAULT 0,
  subscriberId INT NOT NULL DEFAULT 0,
  subscriberTitle VARCHAR(250) DEFAULT '',
  PRIMARY KEY (id),
  KEY vlanResId (vlanResId, vlan)
);

CREATE TABLE inv_phone_category_1 (
  id INT NOT NULL AUTO_INCREMENT,
  parentId INT DEFAULT NULL,
  title VARCHAR(250) NOT NULL,
  PRIMARY KEY (id)
);

CREATE TABLE inv_phone_resource_1 (
  id INT NOT NULL AUTO_INCREMENT,
  categoryId INT NOT NULL DEFAULT 0,
  phoneFrom BIGINT NOT NULL,
  phoneTo BIGINT NOT NULL,
  dateFrom DATE,
  dateTo DATE,
  comment TEXT,
  PRIMARY KEY (id)
);

CREATE TABLE inv_phone_resource_subscription_1 (
  id INT NOT NULL AUTO_INCREMENT,
  phoneResId INT NOT NULL,
  phone BIGINT NOT NULL,
  dateFrom DATE,
  dateTo DATE,
  subscriberId INT NOT NULL DEFAULT 0,
  subscriberTitle VARCHAR(250) DEFAULT '',
  PRIMARY KEY (id),
  KEY phoneResId (phoneResId, phone)
);

CREATE TABLE inv_device_type_1 (
  id INT NOT NULL AUTO_INCREMENT,
  title VARCHAR(250) NOT NULL,
  deviceManagerClass VARCHAR(250) DEFAULT '',
  config TEXT,
  PRIMARY KEY (id)
);

CREATE TABLE inv_device_group_1 (
  id INT NOT NULL AUTO_INCREMENT,
  parentId INT NOT NULL DEFAULT 0,
  title VARCHAR(250) NOT NULL,
  comment TEXT,
  PRIMARY KEY (id)
);

CREATE TABLE inv_device_1 (
  id INT NOT NULL AUTO_INCREMENT,
  parentId INT NOT NULL DEFAULT 0,
  deviceTypeId INT NOT NULL DEFAULT 0,
  title VARCHAR(250) DEFAULT '',
  identifier VARCHAR(250) DEFAULT '',
  comment TEXT,
  deviceGroupIds VARCHAR(250) DEFAULT '',
  PRIMARY KEY (id),
  KEY parentId (parentId)
);

CREATE TABLE inv_device_port_1 (
  deviceId INT NOT NULL,
  port INT NOT NULL,
  title VARCHAR(250) DEFAULT '',
  status TINYINT NOT NULL DEFAULT 1,
  comment TEXT,
  PRIMARY KEY (deviceId, port)
);

CREATE TABLE inv_device_port_subscription_1 (
  id INT NOT NULL AUTO_INCREMENT,
  deviceId INT NOT NULL,
  port INT NOT NULL,
  dateFrom DATE,
  dateTo DATE,
  subscriberId INT NOT NULL DEFAULT 0,
  subscriberTitle VARCHAR(250) DEFAULT '',
  PRIMARY KEY (id),
  KEY port (deviceId, port),
  KEY subscriberId (subscriberId)
);

-- admin.resource NumberResource*: phone numbers of module 1 and their use by contracts and reserves
CREATE TABLE voice_number_resource_1 (
  id INT NOT NULL AUTO_INCREMENT,
  number VARCHAR(50) NOT NULL,
  category_id INT NOT NULL DEFAULT 0,
  date1 DATE,
  date2 DATE,
  PRIMARY KEY (id)
);

CREATE TABLE voice_number_resource_use_1 (
  id INT NOT NULL AUTO_INCREMENT,
  resource_id INT NOT NULL,
  cid INT NOT NULL DEFAULT 0,
  date1 DATE,
  date2 DATE,
  date_reserve DATE,
  comment TEXT,
  uid INT NOT NULL DEFAULT 0,
  PRIMARY KEY (id),
  KEY resource_id (resource_id)
);

-- extra: tables that the first commit's SQL names on a job's path and that no other fragment creates.

-- contract/GetEmailTree, GetEmailTemp, UpdateMailTemp: mailing tree, messages and their mailing links
CREATE TABLE mail_list (
  id INT NOT NULL AUTO_INCREMENT,
  title VARCHAR(250) NOT NULL DEFAULT '',
  flag INT NOT NULL DEFAULT 0,
  type INT NOT NULL DEFAULT 0,
  up INT NOT NULL DEFAULT 0,
  PRIMARY KEY (id),
  KEY up (up)
);

CREATE TABLE mail_list_message (
  id INT NOT NULL,
  subject VARCHAR(250) NOT NULL DEFAULT '',
  text TEXT,
  PRIMARY KEY (id)
);

CREATE TABLE mail_temp (
  id INT NOT NULL,
  eid INT NOT NULL,
  dt DATETIME NULL,
  KEY id (id)
);

-- contract/CopyRuleTime, MoveRuleTime, CopyRuleMoney, MoveRuleMoney; read by ConverterRemoveContractRules
CREATE TABLE contract_delete_time (
  id INT NOT NULL AUTO_INCREMENT,
  name VARCHAR(250) NOT NULL DEFAULT '',
  date1 DATE NULL,
  date2 DATE NULL,
  time INT NOT NULL DEFAULT 0,
  gr BIGINT NOT NULL DEFAULT 0,
  comment VARCHAR(250) NOT NULL DEFAULT '',
  params TEXT,
  PRIMARY KEY (id)
);

CREATE TABLE contract_delete_money (
  id INT NOT NULL AUTO_INCREMENT,
  name VARCHAR(250) NOT NULL DEFAULT '',
  date1 DATE NULL,
  date2 DATE NULL,
  time INT NOT NULL DEFAULT 0,
  gr BIGINT NOT NULL DEFAULT 0,
  comment VARCHAR(250) NOT NULL DEFAULT '',
  money DECIMAL(15,2) NOT NULL DEFAULT 0,
  params TEXT,
  PRIMARY KEY (id)
);

-- ReserveDao: one reserve total per contract (INSERT ... ON DUPLICATE KEY UPDATE on cid)
CREATE TABLE contract_reserve_total (
  cid INT NOT NULL,
  sum DECIMAL(15,2) NOT NULL DEFAULT 0,
  PRIMARY KEY (cid)
);

-- ContractStatusMonitorDao: balance cut that contractSearch joins; createBalanceDump drops and rebuilds it
CREATE TABLE contract_status_balance_dump (
  cid INT NOT NULL,
  mm INT NOT NULL DEFAULT 0,
  yy INT NOT NULL DEFAULT 0,
  UNIQUE KEY cid (cid)
);

