INSERT INTO person (name) VALUES ('Ada');
INSERT INTO person (name) VALUES ('Alan');
