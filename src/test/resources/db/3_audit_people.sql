INSERT INTO person (name) VALUES ('Grace');
INSERT INTO audit (name) SELECT name FROM person;
