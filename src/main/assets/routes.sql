INSERT INTO routes (route_id, route_name, line_id) VALUES (111, 'Plaza del Mercado - Hospital General', 11);
INSERT INTO routes (route_id, route_name, line_id) VALUES (112, 'Hospital General - Plaza del Mercado', 11);
INSERT INTO routes (route_id, route_name, line_id) VALUES (121, 'Estación de Autobuses - Playa de Levante', 12);
INSERT INTO routes (route_id, route_name, line_id) VALUES (122, 'Playa de Levante - Estación de Autobuses', 12);
INSERT INTO routes (route_id, route_name, line_id) VALUES (131, 'Circular Plaza del Mercado - Barrio Alto', 13);
INSERT INTO routes (route_id, route_name, line_id) VALUES (151, 'Paseo del Puerto - Ronda Norte', 51);
