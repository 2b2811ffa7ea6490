CREATE TABLE maps (id VARCHAR(255) PRIMARY KEY, name VARCHAR(255), state INT, icon VARCHAR(255), size INT, url VARCHAR(255), tile_set INT, progress INT);
CREATE TABLE map_names (id VARCHAR(255), lang VARCHAR(10), name VARCHAR(255));
CREATE TABLE bounds (id VARCHAR(255), zoom INT, minx INT, maxx INT, miny INT, maxy INT);
