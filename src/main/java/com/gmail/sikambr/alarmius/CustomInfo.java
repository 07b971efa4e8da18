/*
 * Base record for alarms and tasks stored through a content provider. It holds the row id plus
 * testing, templating and change-field state, writes them to a Parcel and reads them back in the
 * same order, and compares records by id alone. Static helpers create subclass instances by
 * reflection. createFor chooses by ActionKind between loading a row by id, loading the template
 * row with id 0, cloning a row under a new numbered name, or filling defaults. deleteEx removes
 * the row, then reschedules through the alarm or task receiver depending on the subclass.
 */
package com.gmail.sikambr.alarmius;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.gmail.sikambr.alarmius.alarms.AlarmInfo;
import com.gmail.sikambr.alarmius.alarms.AlarmReceiver;
import com.gmail.sikambr.alarmius.tasks.TaskReceiver;
import com.gmail.sikambr.alib.QuickToast;

import java.io.Serializable;

public abstract class CustomInfo implements Parcelable {

	public final static String INFO_KEY = "info";
	public final static String ACTION_KIND = "actionKind";

	public enum ActionKind {
		ADD, EDIT, CLONE, TEMPLATE;

		/**
		 * Anything that is not an ActionKind, including null, falls back to ADD.
		 */
		public static ActionKind convertFrom(Serializable object) {
			return (object instanceof ActionKind) ? (ActionKind) object : ADD;
		}
	}

	/**
	 * Row id: 0 is the template row, -1 a new unsaved record, and deleteEx only accepts 1 or more.
	 */
	private long id = 0;
	private boolean testing = false;
	private boolean templating = false;
	/**
	 * Set by subclasses; this class only carries it through the Parcel.
	 */
	protected int changeFields = 0;

	public abstract String getName();

	public abstract void readFromCursor(Cursor cursor);

	public abstract void setName(CharSequence name);

	public abstract void setDefaultValues(Context context);

	public abstract void setLockFlag(boolean lock);

	/**
	 * Hash from id to match equals, so two unsaved records with id -1 compare equal.
	 */
	@Override
	public int hashCode() {
		return Long.valueOf(id).hashCode();
	}

	@Override
	public boolean equals(Object object) {
		return (object instanceof CustomInfo && ((CustomInfo) object).id == this.id);
	}

	/**
	 * Must read in the order writeToParcel writes: id, testing, templating, changeFields, with
	 * booleans as 1 or 0.
	 */
	public void readFromParcel(Parcel parcel) {
		id = parcel.readLong();
		testing = parcel.readInt() == 1;
		templating = parcel.readInt() == 1;
		changeFields = parcel.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeInt(testing ? 1 : 0);
		dest.writeInt(templating ? 1 : 0);
		dest.writeInt(changeFields);
	}

	public boolean readFromTemplate(Context context, Uri contentUri) {
		boolean result = false;

		// The template is the row with _id 0; false when there is no cursor or no row, leaving
		// fields unchanged.
		String where = "_id=0";
		Cursor cursor = context.getContentResolver().query(contentUri, null,
				where, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				readFromCursor(cursor);
				result = true;
			}
			cursor.close();
		}
		return result;
	}

	/**
	 * Needs a public no-argument constructor; a reflection failure is shown to the user and gives
	 * null.
	 */
	protected static <T extends CustomInfo> T createByDefault(Context context,
			Class<T> entityClass) {
		T entity = null;

		try {
			entity = entityClass.newInstance();
		} catch (Exception e) {
			UserLog.showError(context, e);
			return null;
		}

		entity.setDefaultValues(context);
		return entity;
	}

	protected static <T extends CustomInfo> T createById(Context context,
			long id, Class<T> entityClass, Uri contentUri) {
		T entity = null;

		// An id of -1 skips the query and returns null silently. An id of 0 (the template) that
		// matches nothing also fails quietly. Only positive ids that match no row report an error.
		if (id != -1) {
			String where = "_id=" + id;
			Cursor cursor = context.getContentResolver().query(contentUri,
					null, where, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					try {
						entity = entityClass.newInstance();
					} catch (Exception e) {
						cursor.close();
						UserLog.showError(context, e);
						return null;
					}

					entity.readFromCursor(cursor);
					cursor.close();
					return entity;
				}
				cursor.close();
			}
		}

		if (id > 0)
			UserLog.showError(context, entityClass.getSimpleName() + ": "
					+ context.getString(R.string.record_not_found_fmt, id));

		return entity;
	}

	protected static <T extends CustomInfo> T createFor(Context context,
			ActionKind actionKind, long id, Class<T> entityClass,
			Uri contentUri) {
		T entity = null;

		switch (actionKind) {
		case EDIT:
			entity = createById(context, id, entityClass, contentUri);
			break;
		// Uses the stored template row when present, otherwise a default record, and marks it as a
		// template.
		case TEMPLATE:
			entity = createById(context, 0L, entityClass, contentUri);
			if (entity == null) {
				entity = createByDefault(context, entityClass);
			}
			entity.setTemplating(true);
			break;
		case CLONE:
			final int maxNameAttempts = 128000;
			entity = createById(context, id, entityClass, contentUri);
			if (entity == null) {
				break;
			}

			// The copy becomes a new unsaved record and is unlocked.
			entity.setId(-1);
			entity.setLockFlag(false);

			String name = entity.getName();
			if (TextUtils.isEmpty(name)) {
				break;
			}

			// Example: "Wake #3" gives base "Wake" and count 3, so the search starts at "Wake #4".
			// "Wake #0" keeps the whole name and starts at "Wake #0 #1".
			final String suffix = "#";
			int lastHash = name.lastIndexOf(suffix);
			int count = 0;
			if (lastHash != -1) {
				count = Misc.parseInt(
						name.substring(lastHash + suffix.length()), 0);
				if (count > 0)
					name = name.substring(0, lastHash).trim();
			}
			if (count <= 0)
				count = 0;

			// Look for the first numbered name not used yet
			for (count++; count < maxNameAttempts; count++) {
				final String newName = name + " " + suffix + count;

				Cursor cursor = null;
				boolean exists;
				try {
					// sqlEscapeString quotes the name so quotes inside it cannot break the where
					// clause; a null cursor counts as a free name.
					cursor = context.getContentResolver().query(
							contentUri,
							new String[] { "_id" },
							"name="
									+ DatabaseUtils.sqlEscapeString(newName),
							null, null);

					exists = cursor != null && cursor.moveToFirst();
				} catch (Exception e) {
					break;
				} finally {
					if (cursor != null)
						cursor.close();
				}

				if (!exists) {
					name = newName;
					break;
				}
			}

			entity.setName(name);
			break;
		// ADD falls through to the default branch and gets a new record with id -1.
		case ADD:
			;
		default:
			entity = createByDefault(context, entityClass);
			entity.setId(-1);
			break;
		}

		return entity;
	}

	/**
	 * Returns null when no cursor comes back or no row matches.
	 */
	protected static String getNameById(Context context, long id,
			Uri contentUri) {
		String name = null;
		String where = "_id=" + id;
		Cursor cursor = context.getContentResolver().query(contentUri,
				new String[] { "name" }, where, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst())
				name = cursor.getString(0);
			cursor.close();
		}
		return name;
	}

	protected boolean deleteEx(Context context, boolean showMessage,
			Uri contentUri) {
		assert (context != null);
		ContentResolver cr = context.getContentResolver();
		assert (cr != null);

		// Rejects the template (0) and unsaved records (-1) before touching the provider.
		if (id < 1) {
			UserLog.showError(context,
					context.getString(R.string.invalid_record_id_fmt, id));
			return false;
		}

		try {
			String where = "_id=" + this.id;
			int deletedRows = cr.delete(contentUri, where, null);
			if (deletedRows == 0) {
				UserLog.showError(context, context.getString(
						R.string.cannot_delete_record_fmt, id));
				return false;
			}
		} catch (Exception e) {
			UserLog.showError(context, context.getString(
					R.string.cannot_delete_record_fmt, id), e);
			return false;
		} finally {
			// The finally block reschedules after every delete attempt that reached the provider,
			// including failed ones. Any subclass other than AlarmInfo is treated as a task.
			if (this instanceof AlarmInfo)
				AlarmReceiver.updateAll(context, "CustomInfo.deleteEx()");
			else
				TaskReceiver.updateAll(context);
		}

		if (showMessage)
			QuickToast.show(context, context.getString(this instanceof AlarmInfo ? R.string.alarm_deleted : R.string.task_deleted));
		return true;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public boolean isTesting() {
		return testing;
	}

	public void setTesting(boolean testing) {
		this.testing = testing;
	}

	public boolean isTemplating() {
		return templating;
	}

	public void setTemplating(boolean templating) {
		this.templating = templating;
	}

}
