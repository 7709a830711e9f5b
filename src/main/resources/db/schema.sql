-- Tables that the project reaches by raw SQL, in the in-memory database of the stand-in platform.
CREATE TABLE t_mscon_configinfo (
    fid BIGINT PRIMARY KEY,
    fappparam_tag CLOB,
    fcusparam_tag CLOB
);
