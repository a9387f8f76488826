package abd.schemas;

/**
 * The column datatypes. SGBD stores the ordinal in its SCHEMA file, so the order of the constants
 * is part of that file's format.
 */
public enum Datatype {
	DECIMAL, BOOLEAN, CHARACTER, INTEGER, TIMESTAMP, VARCHAR
}
