/*
 * Returns empty arrays rather than null for the schema, upgrade and load hooks, so Database runs
 * no statements for it. The table name and upload format are left to subclasses.
 */
package kz.dalmelia.databaseutils.db;

/**
 * SQL-based DataSet
 */
public abstract class SQLDataSet extends DataSet {

    public SQLDataSet(Database db) {
        super(db);
    }

    @Override
    protected String[] createSQL() {
        return new String[0];
    }

    @Override
    protected String[] updateSQL(int version) {
        return new String[0];
    }

    @Override
    protected String[] getWebLineLoadFormat() {
        return new String[0];
    }

    @Override
    protected String[] getWebLineLoadKeyFields() {
        return new String[0];
    }
}
