/*
 * Defines the local SQLite schema of four tables, each row tagged with an account, and writes
 * parsed network data into those tables. Schema creation and upgrades run through
 * SQLiteOpenHelper. The insert and delete helpers instead go through the ContentResolver with a
 * URI built by AccountActivity.createUri from the table URI and the account. The gallery helper
 * only builds operations and returns them for the caller to apply. The other helpers apply their
 * writes themselves.
 */
package com.meltetec.snap.data;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.RemoteException;

import com.meltetec.api.Constants;
import com.meltetec.api.model.list.MailingList;
import com.meltetec.api.model.list.MemberInfo;
import com.meltetec.api.model.list.SegmentResults;
import com.meltetec.mcapp.accounts.AccountActivity;
import com.meltetec.mcapp.util.GravatarLoader;
import com.meltetec.mcapp.util.Logger;
import com.meltetec.snap.R;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Database extends SQLiteOpenHelper {

  public static final String DATABASE_NAME = "snapdb";

  private static final String TAG = "SnapDB";
  /**
   * Raising this makes onUpgrade drop and recreate every table.
   */
  private static final int DATABASE_VERSION = 2;

  public static final String _ID = "_id";
  public static final String ACCOUNT = "account";

  private static final String CREATE_LISTS_TABLE = "create table lists ("
          + "_id integer primary key autoincrement,"
          + "account text not null,"
          + "list_id text not null,"
          + "list_name text not null,"
          + "from_email text not null,"
          + "from_name text not null,"
          + "segments text,"
          + "subscriber_count integer not null"
          + ");";

  /**
   * leid is unique and not null, so at most one subscriber row exists per leid. insertSubscribers
   * matches its updates on this column.
   */
  private static final String CREATE_SUBSCRIBERS_TABLE = "create table subscribers ("
          + "_id integer primary key autoincrement,"
          + "account text not null,"
          + "member_id text not null,"
          + "email text not null,"
          + "first_name text,"
          + "last_name text,"
          + "full_name text,"
          + "gravatar text,"
          + "list_id text not null,"
          + "status text not null,"
          + "group_filter text,"
          + "leid text unique not null"
          + ");";

  private static final String CREATE_INSTAGRAM_TABLE = "create table instagram ("
          + "_id integer primary key autoincrement,"
          + "account text not null,"
          + "url text not null,"
          + "thumb text,"
          + "caption text,"
          + "likes integer not null"
          + ");";

  private static final String CREATE_GALLERY_TABLE = "create table gallery ("
          + "_id integer primary key autoincrement,"
          + "account text not null,"
          + "_display_name text not null,"
          + "_size int not null,"
          + "last_modified int not null,"
          + "document_id text not null,"
          + "thumb text not null"
          + ");";

  // Used for the content resolver and resources
  private Context context;

  public Database(Context context) {
    super(context, DATABASE_NAME, null, DATABASE_VERSION);
    this.context = context;
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    db.execSQL(CREATE_LISTS_TABLE);
    db.execSQL(CREATE_SUBSCRIBERS_TABLE);
    db.execSQL(CREATE_INSTAGRAM_TABLE);
    db.execSQL(CREATE_GALLERY_TABLE);
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    Logger.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion
            + ", which will destroy all old data");

    db.execSQL("DROP TABLE IF EXISTS lists");
    db.execSQL("DROP TABLE IF EXISTS subscribers");
    db.execSQL("DROP TABLE IF EXISTS instagram");
    db.execSQL("DROP TABLE IF EXISTS gallery");
    onCreate(db);
  }

  /**
   * Inserts one lists row per MailingList in a single bulkInsert for one account. Rows are
   * appended, and earlier rows for the account stay until deleteLists removes them. An empty list
   * still issues a bulkInsert with an empty array.
   */
  public void insertLists(String account, final List<MailingList> lists, HashMap<String, SegmentResults> segs) {
    List<ContentValues> contentValuesList = new ArrayList<ContentValues>();
    ContentValues values;
    for(MailingList list : lists) {
      values = new ContentValues();
      values.put(ACCOUNT, account);
      values.put(ContentDescriptor.Lists.Cols.LIST_ID, list.getId());
      values.put(ContentDescriptor.Lists.Cols.LIST_NAME, list.getName());
      values.put(ContentDescriptor.Lists.Cols.FROM_EMAIL, list.getDefaultFromEmail());
      values.put(ContentDescriptor.Lists.Cols.FROM_NAME, list.getDefaultFromName());
      values.put(ContentDescriptor.Lists.Cols.SUBSCRIBER_COUNT, Double.valueOf(list.getStats().getMemberCount()));
      // Segment results are looked up by list id. A list with no entry in segs yields null here,
      // which is passed on to Serialization.toJson.
      SegmentResults segmentResults = segs.get(list.getId());
      values.put(ContentDescriptor.Lists.Cols.SEGMENTS, Serialization.toJson(segmentResults));
      contentValuesList.add(values);
    }
    Uri uri = AccountActivity.createUri(ContentDescriptor.Lists.CONTENT_URI, account);
    context.getContentResolver().bulkInsert(uri, contentValuesList.toArray(new ContentValues[0]));
  }

  public void deleteLists(String account) {
    Uri uri = AccountActivity.createUri(ContentDescriptor.Lists.CONTENT_URI, account);
    context.getContentResolver().delete(uri, null, null);
  }

  /**
   * Upserts subscribers by leid. For each member the batch gets an update that matches its leid,
   * then an insert with the same values, and the whole batch runs in one applyBatch call. Called
   * with no members, it applies an empty batch.
   */
  public void insertSubscribers(String account, MemberInfo... subscribers) {
    String selectionClause = ContentDescriptor.Subscribers.Cols.LEID + "=?";
    ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

    for(MemberInfo subscriber : subscribers) {
      ContentValues values = new ContentValues();
      values.put(ACCOUNT, account);
      values.put(ContentDescriptor.Subscribers.Cols.LEID, subscriber.getLeid());
      values.put(ContentDescriptor.Subscribers.Cols.EUID, subscriber.getId());
      values.put(ContentDescriptor.Subscribers.Cols.EMAIL, subscriber.getEmail());
      values.put(ContentDescriptor.Subscribers.Cols.FIRST_NAME, subscriber.getFirstName());
      values.put(ContentDescriptor.Subscribers.Cols.LAST_NAME, subscriber.getLastName());
      String fname = subscriber.getFirstName();
      String lname = subscriber.getLastName();
      // Joins the names with a space, treating null as empty, then trims. "Ann" with a null last
      // name gives "Ann", and two null names give an empty string.
      String fullname = ((fname == null ? "" : fname) + " " + (lname == null ? "" : lname)).trim();
      values.put(ContentDescriptor.Subscribers.Cols.FULL_NAME, fullname);
      // The gravatar URL is set only for members with an email. Its size is read in pixels from
      // the avatar_size dimension, so it follows the screen density.
      if (subscriber.getEmail() != null) {
        int size = context.getResources().getDimensionPixelSize(R.dimen.avatar_size);
        values.put(ContentDescriptor.Subscribers.Cols.GRAVATAR, GravatarLoader.getGravatarUrl(subscriber.getEmail(), size));
      }
      values.put(ContentDescriptor.Subscribers.Cols.LIST_ID, subscriber.getListId());
      values.put(ContentDescriptor.Subscribers.Cols.STATUS, String.valueOf(subscriber.getStatus()));

      // update the existing row, then insert
      Uri subscribersUri = AccountActivity.createUri(ContentDescriptor.Subscribers.CONTENT_URI, account);
      // The selection binds the leid as a string, so it matches the row already stored for this
      // member, if there is one.
      ops.add(ContentProviderOperation
              .newUpdate(subscribersUri)
              .withValues(values)
              .withSelection(selectionClause, new String[] {String.valueOf(subscriber.getLeid())})
              .build());

      ops.add(ContentProviderOperation
              .newInsert(subscribersUri)
              .withValues(values)
              .build());
    }

    try {
      // applyBatch runs the operations in list order, so each member's update comes before its
      // insert.
      context.getContentResolver().applyBatch("com.meltetec.snap.provider", ops);
    } catch (RemoteException|OperationApplicationException e) {
      // Failures are only logged, so the caller gets no error and cannot tell which members were
      // written.
      Logger.e("Unable to insert subscribers: " + e.toString());
    }
  }

  /**
   * Caches image posts from a JSON response whose "data" array holds one object per post, skipping
   * non-image entries. A missing required key throws JSONException before bulkInsert runs, so
   * nothing from the response is written.
   */
  public void insertInstagramPhotos(final String account, final JSONObject data) throws JSONException {
    List<ContentValues> contentValuesList = new ArrayList<ContentValues>();
    ContentValues values;
    JSONObject photo, sizes;
    JSONArray dataArray = data.getJSONArray("data");
    for(int i=0; i < dataArray.length(); i++) {
      photo = dataArray.getJSONObject(i);
      // getString throws when "type" is missing, so a post without a type aborts the whole call
      // rather than being skipped.
      if (!photo.getString("type").equals("image")) {
        continue;
      }
      values = new ContentValues();
      values.put(ACCOUNT, account);
      sizes = photo.getJSONObject("images");
      values.put(ContentDescriptor.Instagram.Cols.URL, sizes.getJSONObject("standard_resolution").getString("url"));
      values.put(ContentDescriptor.Instagram.Cols.THUMB, sizes.getJSONObject("low_resolution").getString("url"));
      // isNull is true both for an absent key and for a JSON null, so a post without a caption
      // leaves the caption column null.
      if (!photo.isNull("caption")) {
        values.put(ContentDescriptor.Instagram.Cols.CAPTION, photo.getJSONObject("caption").getString("text"));
      }
      values.put(ContentDescriptor.Instagram.Cols.LIKES, photo.getJSONObject("likes").getInt("count"));
      contentValuesList.add(values);
    }
    Uri uri = AccountActivity.createUri(ContentDescriptor.Instagram.CONTENT_URI, account);
    context.getContentResolver().bulkInsert(uri, contentValuesList.toArray(new ContentValues[0]));
  }

  /**
   * Builds, but does not apply, one gallery insert operation per JSON entry; the caller applies
   * them. An empty array gives an empty list.
   */
  public List<ContentProviderOperation> newInsertGalleryImages(final String account, final JSONArray data) {
    List<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
    for(int i=0; i < data.length(); i++) {
      try {
        JSONObject photo = data.getJSONObject(i);
        ContentValues values = new ContentValues();
        String fullSizeUrl = photo.getString("full");
        values.put(ACCOUNT, account);
        values.put(ContentDescriptor.Gallery.Cols.DISPLAY_NAME, photo.getString("name"));
        values.put(ContentDescriptor.Gallery.Cols.SIZE, photo.getInt("size"));
        // When an entry has no "thumb" key, the full-size URL doubles as the thumbnail.
        String url = photo.optString("thumb", fullSizeUrl);
        values.put(ContentDescriptor.Gallery.Cols.THUMB, url);
        // The document id is the account, a colon, then the full-size URL: account "acct" and URL
        // U give "acct:U". GalleryProvider splits the id at its first colon to get both parts
        // back.
        values.put(ContentDescriptor.Gallery.Cols.DOCUMENT_ID, account + ":" + fullSizeUrl);
        // Constants.TIME_FMT parses the "time" string, and getTime turns it into milliseconds
        // since the epoch.
        long lastModified = Constants.TIME_FMT.parse(photo.getString("time")).getTime();
        values.put(ContentDescriptor.Gallery.Cols.LAST_MODIFIED, lastModified);
        ContentProviderOperation op = ContentProviderOperation.newInsert(AccountActivity.createUri(ContentDescriptor.Gallery.CONTENT_URI, account))
                .withValues(values)
                .build();
        ops.add(op);
      } catch (JSONException | ParseException e) {
        throw new RuntimeException(e);
      }
    }
    return ops;
  }

  /**
   * Removes every instagram row under the account's URI; the null selection adds no further
   * filter.
   */
  public void deleteInstagramPhotos(String account) {
    Uri uri = AccountActivity.createUri(ContentDescriptor.Instagram.CONTENT_URI, account);
    context.getContentResolver().delete(uri, null, null);
  }
}
