/*
 * Serves four tables, lists, subscribers, instagram and gallery, through URIs shaped
 * <table>/<account> for a whole table or <table>/<account>/<id> for one row. query maps the URI to
 * a table and a WHERE prefix, and adds a restriction to the account decoded from the second path
 * segment. It puts those arguments ahead of the caller's. delete confines the caller's selection
 * to the same account before handing off to the base class delete.
 */
package com.meltetec.snap.data;

import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.meltetec.mcapp.data.MCContentProvider;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class SnapProvider extends MCContentProvider {

    public static final String AUTHORITY = "com.meltetec.snap.provider";

    private static final String
            LISTS_BASE_PATH = "lists",
            SUBSCRIBERS_BASE_PATH = "subscribers",
            INSTAGRAM_BASE_PATH = "instagram",
            GALLERY_BASE_PATH = "gallery";

    /**
     * Codes returned by mURIMatcher; each row code pairs with a whole-table code for the same
     * table.
     */
    private static final int
            GALLERY = 400,
            GALLERY_ID = 405,
            LISTS = 100,
            LIST_ID = 120,
            SUBSCRIBER_ID = 210,
            SUBSCRIBERS = 200,
            INSTAGRAM = 300,
            INSTAGRAM_PHOTO_ID = 310;

    static final Uri
            CONTENT_URI_LISTS = Uri.parse("content://" + AUTHORITY + "/" + LISTS_BASE_PATH),
            CONTENT_URI_SUBSCRIBERS = Uri.parse("content://" + AUTHORITY + "/" + SUBSCRIBERS_BASE_PATH),
            CONTENT_URI_INSTAGRAM = Uri.parse("content://" + AUTHORITY + "/" + INSTAGRAM_BASE_PATH),
            CONTENT_URI_GALLERY = Uri.parse("content://" + AUTHORITY + "/" + GALLERY_BASE_PATH);

    private static final UriMatcher mURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // The first * matches the account segment. For gallery the id must be numeric (#), while
        // the other row patterns accept any text.
        mURIMatcher.addURI(AUTHORITY, LISTS_BASE_PATH + "/*", LISTS);
        mURIMatcher.addURI(AUTHORITY, LISTS_BASE_PATH + "/*/*", LIST_ID);
        mURIMatcher.addURI(AUTHORITY, SUBSCRIBERS_BASE_PATH + "/*", SUBSCRIBERS);
        mURIMatcher.addURI(AUTHORITY, SUBSCRIBERS_BASE_PATH + "/*/*", SUBSCRIBER_ID);
        mURIMatcher.addURI(AUTHORITY, INSTAGRAM_BASE_PATH + "/*", INSTAGRAM);
        mURIMatcher.addURI(AUTHORITY, INSTAGRAM_BASE_PATH + "/*/*", INSTAGRAM_PHOTO_ID);
        mURIMatcher.addURI(AUTHORITY, GALLERY_BASE_PATH + "/*", GALLERY);
        mURIMatcher.addURI(AUTHORITY, GALLERY_BASE_PATH + "/*/#", GALLERY_ID);
    }

    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {

        // Arguments for the provider's own ? placeholders, kept in the order those placeholders
        // are appended.
        List<String> baseArgs = new ArrayList<>();

        // set up query builder
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

        // URL decode the account
        String account = decodeAccount(uri);

        // For example, subscribers/team%20one/abc matches SUBSCRIBER_ID, so the where becomes
        // "leid=? AND account=?" with baseArgs ["abc", "team one"].
        int uriType = mURIMatcher.match(uri);
        switch (uriType) {
            case LISTS:
                queryBuilder.setTables("lists");
                break;
            case LIST_ID:
                queryBuilder.setTables("lists");
                queryBuilder.appendWhere("list_id=? AND ");
                baseArgs.add(uri.getLastPathSegment());
                break;
            case SUBSCRIBERS:
                queryBuilder.setTables("subscribers");
                break;
            case SUBSCRIBER_ID:
                queryBuilder.setTables("subscribers");
                queryBuilder.appendWhere("leid=? AND ");
                baseArgs.add(uri.getLastPathSegment());
                break;
            case INSTAGRAM:
                queryBuilder.setTables("instagram");
                break;
            case INSTAGRAM_PHOTO_ID:
                queryBuilder.setTables("instagram");
                queryBuilder.appendWhere("_id=? AND ");
                baseArgs.add(uri.getLastPathSegment());
                break;
            case GALLERY:
                queryBuilder.setTables("gallery");
                break;
            case GALLERY_ID:
                queryBuilder.setTables("gallery");
                // The numeric id is written into the clause itself, so no argument is added and
                // baseArgs ends up holding only the account.
                queryBuilder.appendWhere("_id=" + uri.getLastPathSegment() + " AND ");
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }


        // restrict account
        queryBuilder.appendWhere("account=?");
        baseArgs.add(account);

        // SQLiteQueryBuilder places the appended where ahead of the caller's selection, so
        // baseArgs fill the first slots and selectionArgs follow. For example, two base args and
        // selectionArgs ["x"] give a three-slot array ending in "x".
        String[] allArgs;
        if (selectionArgs != null) {
            allArgs = new String[selectionArgs.length + baseArgs.size()];
            for (int i = 0; i < baseArgs.size(); i++) {
                allArgs[i] = baseArgs.get(i);
            }
            for (int i = baseArgs.size(); i < allArgs.length; i++) {
                allArgs[i] = selectionArgs[i - baseArgs.size()];
            }
        } else {
            allArgs = baseArgs.toArray(new String[0]);
        }

        // groupBy and having are null; projection and sortOrder pass through unchanged.
        Cursor cursor = queryBuilder.query(getDatabase().getReadableDatabase(),
                projection, selection, allArgs, null, null, sortOrder);

        // make sure that potential listeners are getting notified
        cursor.setNotificationUri(getContext().getContentResolver(), uri);

        return cursor;
    }

    /**
     * Only the four whole-table patterns resolve to a table; row URIs such as lists/<account>/<id>
     * throw IllegalArgumentException.
     */
    @Override
    protected String getTable(Uri uri) {

        String table;
        switch (mURIMatcher.match(uri)) {
            case LISTS:
                table = "lists";
                break;
            case SUBSCRIBERS:
                table = "subscribers";
                break;
            case INSTAGRAM:
                table = "instagram";
                break;
            case GALLERY:
                table = "gallery";
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        return table;
    }

    @Override
    protected SQLiteOpenHelper createDatabase() {
        return new Database(getContext());
    }

    /**
     * Deletes rows by a user account
     */
    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {

        // Turned off for the base delete and switched back on just before returning the count.
        setNotifyChanges(false);

        // get the account from the path
        List<String> segments = uri.getPathSegments();
        // Segment 1 is the account, the same position decodeAccount reads.
        String account = segments.get(1);

        try {
            // Decoding turns %20 or + into a space. If UnsupportedEncodingException is thrown, the
            // catch only logs it and the raw segment is kept.
            account = URLDecoder.decode(account, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // add to the selection args
        List<String> baseArgs = new ArrayList<>();
        baseArgs.add(account);

        String[] allArgs;
        if (selectionArgs != null) {
            allArgs = new String[selectionArgs.length + baseArgs.size()];
            // The account clause is appended after the selection, so its argument goes last.
            for (int i = 0; i < selectionArgs.length; i++) {
                allArgs[i] = selectionArgs[i];
            }
            for (int i = selectionArgs.length; i < allArgs.length; i++) {
                allArgs[i] = baseArgs.get(i - selectionArgs.length);
            }
        } else {
            allArgs = baseArgs.toArray(new String[0]);
        }

        // restrict to the account
        selection = selection == null ? "account=?"
                : "(" + selection + ") AND account=?";
        // The parentheses keep an OR in the caller's selection from escaping the account filter.
        // For example, "a=? OR b=?" becomes "(a=? OR b=?) AND account=?".
        int result = super.delete(uri, selection, allArgs);

        setNotifyChanges(true);

        return result;
    }

    /**
     * Returns "" when the path has fewer than two segments, so account=? still gets a bound value.
     * Otherwise it returns the URL-decoded second segment, keeping the raw text if decoding
     * throws.
     */
    private String decodeAccount(Uri uri) {
        // get the account from the path
        List<String> segments = uri.getPathSegments();
        String account;

        // no account in the path
        if (segments.size() < 2) {
            account = "";
        }

        // Need to read the account from the URI
        else {
            account = segments.get(1);
            try {
                account = URLDecoder.decode(account, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        return account;
    }
}
