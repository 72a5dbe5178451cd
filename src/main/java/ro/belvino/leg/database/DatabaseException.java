/*
 * A SQLException subtype that queryForLong throws, with or without a message.
 */
package ro.belvino.leg.database;

import android.database.SQLException;

public final class DatabaseException extends SQLException {
	public DatabaseException() {
		;
	}
	public DatabaseException(String error) {
		super(error);
	}
}
