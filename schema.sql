-- Tables of the billing server. Load: mariadb -uroot billing < schema.sql
CREATE TABLE IF NOT EXISTS users (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    login VARCHAR(100) NOT NULL,
    pswd CHAR(32) NOT NULL COMMENT 'MD5 of the password, hex'
);

CREATE TABLE IF NOT EXISTS contract (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    balance_limit DECIMAL(12,2) NOT NULL DEFAULT 0,
    balance_mode INT NOT NULL DEFAULT 1
);

CREATE TABLE IF NOT EXISTS contract_limit_low (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    cid INT NOT NULL,
    time DATETIME NOT NULL,
    summ DECIMAL(12,2) NOT NULL,
    days INT NOT NULL,
    KEY cid_time (cid, time)
);
