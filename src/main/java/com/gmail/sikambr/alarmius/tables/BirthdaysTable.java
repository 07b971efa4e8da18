package com.gmail.sikambr.alarmius.tables;

import android.net.Uri;
import android.provider.ContactsContract;

public interface BirthdaysTable {

    interface Data {

        interface Columns {

            String ID = ContactsContract.Data._ID;

            /**
             * For event rows the date is kept in the generic data1 column.
             */
            String START_DATE = "data1";

            String CONTACT_ID = ContactsContract.Data.CONTACT_ID;

            String DISPLAY_NAME = ContactsContract.Data.DISPLAY_NAME;

        }

        /**
         * These expressions take the last six characters of data1 ('-MM-dd'), which both
         * 'yyyy-MM-dd' and a birthday without a year ('--MM-dd') end with. They are appended to the
         * current or next year and compared as text.
         */
        interface Constraints {

            // Date of the coming birthday: this year's if not yet passed, otherwise next year's
            String QUERY_NEXT_BIRTHDAY =
                    "((substr(date('now', 'localtime'),1,4)+(case when date('now', 'localtime') <= ((substr(date('now', 'localtime'),1,4)) || substr("
                    + Columns.START_DATE + ",length(" + Columns.START_DATE + ")-5)) then 0 else 1 end)) || substr(" + Columns.START_DATE + ",length(" + Columns.START_DATE + ")-5))";

            String DEFAULT_ORDER = QUERY_NEXT_BIRTHDAY;

            /**
             * Limits contact Data rows to birthday events.
             */
            String DEFAULT_WHERE = String.format("%s='%s' and %s=%d",
                    ContactsContract.Data.MIMETYPE,
                    ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE,
                    ContactsContract.CommonDataKinds.Event.TYPE,
                    ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY
            );

        }
    }

    Uri TABLE_CONTENT_URI = ContactsContract.Data.CONTENT_URI;

    int TABLE_LOADER_ID = 30;

}
