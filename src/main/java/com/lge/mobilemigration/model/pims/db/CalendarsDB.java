package com.lge.mobilemigration.model.pims.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.CalendarContract;

/**
 * Describes where calendar data is read from (provider URIs, projections and filters) and the
 * layout of the local calendar.db.
 */
public class CalendarsDB implements IPimDB {

    private static final String[] COLUMN_CALENDARS = {
            CalendarContract.Calendars._ID,
            CalendarContract.Calendars.ACCOUNT_NAME,
            CalendarContract.Calendars.ACCOUNT_TYPE,
            CalendarContract.Calendars.NAME,
            CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
            CalendarContract.Calendars.CALENDAR_COLOR,
            CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL,
            CalendarContract.Calendars.OWNER_ACCOUNT,
            CalendarContract.Calendars.VISIBLE,
            CalendarContract.Calendars.SYNC_EVENTS,
            CalendarContract.Calendars.CALENDAR_TIME_ZONE
    };

    private static final String[] COLUMN_EVENTS = {
            CalendarContract.Events._ID,
            CalendarContract.Events.CALENDAR_ID,
            CalendarContract.Events.TITLE,
            CalendarContract.Events.EVENT_LOCATION,
            CalendarContract.Events.DESCRIPTION,
            CalendarContract.Events.DTSTART,
            CalendarContract.Events.DTEND,
            CalendarContract.Events.EVENT_TIMEZONE,
            CalendarContract.Events.EVENT_END_TIMEZONE,
            CalendarContract.Events.DURATION,
            CalendarContract.Events.ALL_DAY,
            CalendarContract.Events.RRULE,
            CalendarContract.Events.RDATE,
            CalendarContract.Events.EXRULE,
            CalendarContract.Events.EXDATE,
            CalendarContract.Events.HAS_ALARM,
            CalendarContract.Events.AVAILABILITY,
            CalendarContract.Events.ACCESS_LEVEL,
            CalendarContract.Events.STATUS,
            CalendarContract.Events.ORGANIZER
    };

    private static final String[] COLUMN_REMINDERS = {
            CalendarContract.Reminders._ID,
            CalendarContract.Reminders.EVENT_ID,
            CalendarContract.Reminders.MINUTES,
            CalendarContract.Reminders.METHOD
    };

    /**
     * Holds three local tables: calendars, events and reminders.
     */
    private class DatabaseHelper extends SQLiteOpenHelper {
        private static final int DATABASE_VERSION = 1;

        // The name must contain "calendar" so the file is picked up for the backup archive.
        private static final String DATABASE_NAME = "calendar.db";

        public DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            createCalendarsTable(db);
            createEventsTable(db);
            createRemindersTable(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Upgrading drops all tables and recreates them empty, so any stored rows are lost.
            removeTables(db);
            onCreate(db);
        }

        private void removeTables(SQLiteDatabase db) {
            db.execSQL("DROP TABLE IF EXISTS " + Tables.Calendars.name() + ";");
            db.execSQL("DROP TABLE IF EXISTS " + Tables.Events.name() + ";");
            db.execSQL("DROP TABLE IF EXISTS " + Tables.Reminders.name() + ";");
        }

        private void createCalendarsTable(SQLiteDatabase db) {
            // Ids are plain INTEGER PRIMARY KEY, so source ids are kept and Events.calendar_id and
            // Reminders.event_id still match.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + Tables.Calendars.name() +
                    " (_id INTEGER PRIMARY KEY, " +
                    "account_name TEXT, " +
                    "account_type TEXT, " +
                    "name TEXT, " +
                    "calendar_displayName TEXT, " +
                    "calendar_color INTEGER, " +
                    "calendar_access_level INTEGER, " +
                    "ownerAccount TEXT, " +
                    "visible INTEGER DEFAULT 1, " +
                    "sync_events INTEGER DEFAULT 0, " +
                    "calendar_timezone TEXT" +
                    ");");
        }

        private void createEventsTable(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE IF NOT EXISTS " + Tables.Events.name() +
                    " (_id INTEGER PRIMARY KEY, " +
                    "calendar_id INTEGER, " +
                    "title TEXT, " +
                    "eventLocation TEXT, " +
                    "description TEXT, " +
                    "dtstart INTEGER, " +
                    "dtend INTEGER, " +
                    "eventTimezone TEXT, " +
                    "eventEndTimezone TEXT, " +
                    "duration TEXT, " +
                    "allDay INTEGER DEFAULT 0, " +
                    "rrule TEXT, " +
                    "rdate TEXT, " +
                    "exrule TEXT, " +
                    "exdate TEXT, " +
                    "hasAlarm INTEGER DEFAULT 0, " +
                    "availability INTEGER DEFAULT 0, " +
                    "accessLevel INTEGER DEFAULT 0, " +
                    "eventStatus INTEGER, " +
                    "organizer TEXT" +
                    ");");
        }

        private void createRemindersTable(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE IF NOT EXISTS " + Tables.Reminders.name() +
                    " (_id INTEGER PRIMARY KEY, " +
                    "event_id INTEGER, " +
                    "minutes INTEGER, " +
                    "method INTEGER DEFAULT 0" +
                    ");");
        }
    }

    private static DatabaseHelper sInstance;

    /**
     * Only the first call builds the helper, so a context passed later is ignored. DatabaseHelper
     * is an inner class, hence the throwaway CalendarsDB.
     */
    public static DatabaseHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new CalendarsDB().new DatabaseHelper(context);
        }

        return sInstance;
    }

    /**
     * Names match the provider's own table names, case included.
     */
    public static enum Tables {
        Calendars, Events, Reminders
    }

    @Override
    public Uri getUri(String table) {
        // valueOf throws IllegalArgumentException for a name outside Tables.
        Tables tableType = Tables.valueOf(table);
        switch (tableType) {
            case Calendars:
                return CalendarContract.Calendars.CONTENT_URI;
            case Reminders:
                return CalendarContract.Reminders.CONTENT_URI;
            case Events:
            default:
                return CalendarContract.Events.CONTENT_URI;
        }
    }

    @Override
    public String[] getProjection(String table) {
        Tables tableType = Tables.valueOf(table);
        switch (tableType) {
            case Calendars:
                return COLUMN_CALENDARS;
            case Reminders:
                return COLUMN_REMINDERS;
            case Events:
            default:
                return COLUMN_EVENTS;
        }
    }

    /**
     * Calendars and events marked deleted (still waiting for a sync) are left out; reminders are
     * not filtered.
     */
    @Override
    public String getSelection(String table) {
        Tables tableType = Tables.valueOf(table);
        switch (tableType) {
            case Calendars:
                return CalendarContract.Calendars.DELETED + " = 0";
            case Events:
                return CalendarContract.Events.DELETED + " = 0";
            default:
                return null;
        }
    }

    @Override
    public String getSortOrder(String table) {
        // Returning null lets the provider apply its default order.
        return null;
    }
}
