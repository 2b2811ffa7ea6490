CREATE TABLE PoiReviews (id INTEGER PRIMARY KEY, dbId INTEGER);
CREATE TABLE PoiStatistics (id INTEGER, date VARCHAR(10), quickView INTEGER, detailView INTEGER, openEmail INTEGER, openWeb INTEGER, openPhone INTEGER);
