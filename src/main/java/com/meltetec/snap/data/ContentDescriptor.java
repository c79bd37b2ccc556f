/*
 * Names the tables, content URIs and column names shared by the SQLite schema, the content
 * provider and the document provider. Each nested class pairs one table name with its provider URI
 * and a Cols class of column constants. The _id and account columns are defined on Database
 * instead. These strings must stay equal to the column names in Database's create statements, or
 * inserts and queries name columns that do not exist.
 */
package com.meltetec.snap.data;

import android.net.Uri;

public class ContentDescriptor {

  public static final class Lists {
    /**
     * Package-private, so only code in this package sees the raw table name.
     */
    static final String TABLE = "lists";
    public static final Uri CONTENT_URI = SnapProvider.CONTENT_URI_LISTS;

    public static final class Cols {
      public static final String LIST_ID = "list_id";
      public static final String LIST_NAME = "list_name";
      public static final String FROM_EMAIL = "from_email";
      public static final String FROM_NAME = "from_name";
      public static final String SEGMENTS = "segments";
      public static final String SUBSCRIBER_COUNT = "subscriber_count";
    }
  }

  public static final class Subscribers {
    static final String TABLE = "subscribers";
    public static final Uri CONTENT_URI = SnapProvider.CONTENT_URI_SUBSCRIBERS;

    public static final class Cols {
      public static final String EMAIL = "email";
      public static final String FIRST_NAME = "first_name";
      public static final String LAST_NAME = "last_name";
      public static final String FULL_NAME = "full_name";
      public static final String GRAVATAR = "gravatar";
      public static final String STATUS = "status";
      public static final String LIST_ID = "list_id";
      public static final String GROUP_FILTER = "group_filter";
      /**
       * The constant is called EUID, but the column it names is member_id.
       */
      public static final String EUID = "member_id";
      public static final String LEID = "leid";
    }
  }

  public static final class Instagram {
    static final String TABLE = "instagram";
    public static final Uri CONTENT_URI = SnapProvider.CONTENT_URI_INSTAGRAM;

    public static final class Cols {
      public static final String URL = "url";
      public static final String THUMB = "thumb";
      public static final String CAPTION = "caption";
      public static final String LIKES = "likes";
    }
  }

  public static final class Gallery {
    static final String TABLE = "gallery";
    public static final Uri CONTENT_URI = SnapProvider.CONTENT_URI_GALLERY;

    public static final class Cols {
      /**
       * These two names equal the standard display-name and size column names used for openable
       * documents.
       */
      public static final String DISPLAY_NAME = "_display_name";
      public static final String SIZE = "_size";
      public static final String LAST_MODIFIED = "last_modified";
      public static final String DOCUMENT_ID = "document_id";
      public static final String THUMB = "thumb";
    }
  }
}
