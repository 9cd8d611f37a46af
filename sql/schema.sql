-- The tables and columns that galvotia.Indexer reads; loading this file again starts them empty.

DROP TABLE IF EXISTS opl_marcRecord;
CREATE TABLE opl_marcRecord (
    rid INT NOT NULL PRIMARY KEY,
    modDate DATETIME
);

DROP TABLE IF EXISTS opl_item;
CREATE TABLE opl_item (
    barcode VARCHAR(64) NOT NULL PRIMARY KEY,
    rid INT NOT NULL,
    modDate DATETIME,
    dateImport DATETIME
);

DROP TABLE IF EXISTS opl_itemstatus;
CREATE TABLE opl_itemstatus (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    barcode VARCHAR(64) NOT NULL,
    status INT NOT NULL
);

DROP TABLE IF EXISTS opl_cmntRating;
CREATE TABLE opl_cmntRating (
    rid INT NOT NULL,
    rate INT,
    accepted BOOLEAN NOT NULL DEFAULT FALSE,
    deleted BOOLEAN NOT NULL DEFAULT FALSE,
    cmntDate DATETIME,
    modDate DATETIME
);

DROP TABLE IF EXISTS opl_featureItem;
CREATE TABLE opl_featureItem (
    rid INT NOT NULL,
    feature VARCHAR(32) NOT NULL,
    modDate DATETIME,
    expiryDate DATETIME
);

DROP TABLE IF EXISTS opl_preference;
CREATE TABLE opl_preference (
    var VARCHAR(64) NOT NULL PRIMARY KEY,
    val VARCHAR(255)
);
