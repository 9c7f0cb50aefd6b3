package flipboard.service;

/** An object kept as one row of a database table, found by its row id. */
public interface DatabaseRow {
    /** The row's id; 0 when it has no row yet. */
    int getRowId();

    String getTableName();
}
