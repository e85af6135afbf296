/*
 * Keeps a field name, a request template and a save template for each lines name, in three maps
 * that subclasses fill through addLinesDataSet from setLines.
 */
package kz.dalmelia.databaseutils.db;

import java.util.HashMap;

/**
 * Use alternative weblines settings in DataSet
 */
public abstract class ExtendedDataSet extends DataSet {

    private final HashMap<String, String> linesNames = new HashMap<>();
    private final HashMap<String, String> linesSelectSql = new HashMap<>();
    private final HashMap<String, String> linesFields = new HashMap<>();

    public ExtendedDataSet(Database db) {
        super(db);
        // The maps are already initialized here, because this class's field initializers run right
        // after super(db). Subclass fields are not yet set.
        setLines();
    }

    protected void addLinesDataSet(String linesName, String fieldName, String lineRequestTemplate, String lineSaveTemplate) {
        linesFields.put(linesName, lineSaveTemplate);
        linesNames.put(linesName, fieldName);
        linesSelectSql.put(linesName, lineRequestTemplate);
    }

    protected abstract void setLines();
}
