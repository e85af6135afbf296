/*
 * Returns null for the schema, upgrade and exchange hooks, so Database.onCreate and onUpgrade run
 * no statements for it and no table is created.
 */
package kz.dalmelia.databaseutils.db;

/**
 * DataSet for reports, without table creation or web exchange formats
 */
public abstract class ReportDataSet extends DataSet {

    public ReportDataSet(Database db) {
        super(db);
    }

    @Override
    protected String[] createSQL() {
        return null;
    }

    @Override
    protected String[] updateSQL(int version) {
        return null;
    }

    @Override
    protected String[] getWebLineLoadFormat() {
        return null;
    }

    @Override
    protected String[] getWebLineUploadFormat() {
        return null;
    }

    @Override
    protected String getTableName() {
        // Returns a fixed name, though this class creates no table under it.
        return "report";
    }

    @Override
    protected String[] getWebLineLoadKeyFields() {
        return null;
    }

}
