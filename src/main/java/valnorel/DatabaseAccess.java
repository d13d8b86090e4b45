package valnorel;

import android.database.sqlite.SQLiteDatabase;

/**
 * Base class for all database access.
 *
 * @param <E> The data object type.
 */
public abstract class DatabaseAccess<E> {
  private SQLiteDatabase database;

  /**
   * The database is fetched once at construction, and subclasses always get that same instance.
   */
  public DatabaseAccess() {
    database = AccountDatabase.getInstance().getDatabase();
  }

  protected SQLiteDatabase getDatabase() {
    return database;
  }
}
