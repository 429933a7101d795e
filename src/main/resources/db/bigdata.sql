-- Tables of database bigdata that other systems fill
CREATE TABLE IF NOT EXISTS `ne_business_info` (
  `did` varchar(64) NOT NULL,
  `lpn` varchar(64) NULL,
  `vin` varchar(64) NULL,
  `group_name` varchar(255) NULL,
  `group_path` varchar(255) NULL,
  PRIMARY KEY (`did`)
) ENGINE = InnoDB CHARACTER SET = utf8;

CREATE TABLE IF NOT EXISTS `nrmv_business_info` (
  `did` varchar(64) NOT NULL,
  `lpn` varchar(64) NULL,
  `vin` varchar(64) NULL,
  `vid` varchar(64) NULL,
  `group_name` varchar(255) NULL,
  `group_path` varchar(255) NULL,
  PRIMARY KEY (`did`)
) ENGINE = InnoDB CHARACTER SET = utf8;
