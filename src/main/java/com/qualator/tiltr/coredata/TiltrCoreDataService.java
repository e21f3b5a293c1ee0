/*
 * Stores a cached video list, a queue of locally saved videos, the signed-in user and one
 * bookkeeping row in an on-device SQLite database. The nested helper creates the four tables and
 * seeds the bookkeeping row the first time the file is opened. open() must run before any other
 * method, because every query goes through the database handle it sets; close() releases that
 * handle. Cached videos are found, checked for duplicates and deleted by their remote id, while
 * saved-later rows are deleted by their local autoincrement id. Booleans are stored as 0/1
 * integers and dates as text in one fixed pattern, and both are converted back when rows are read
 * into TiltrVideo objects.
 */
package com.qualator.tiltr.coredata;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.qualator.tiltr.Models.TiltrVideo;
import com.qualator.tiltr.Models.User;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class TiltrCoreDataService {

    /**
     * Name of the database file and the schema version passed to the helper, which compares this
     * version with the one stored in the file to decide whether to call onUpgrade.
     */
    private static final String DB_NAME = "Tiltr_Data";
    private static final int DB_VERSION = 1;

    private final Context dbContext;
    /**
     * Null until open() runs, and every data method below dereferences it.
     */
    private SQLiteDatabase myDatabase;
    /**
     * Kept so that close() can close the connection that open() created.
     */
    private openHelper openHelper;

    private static final String VIDEOS_TABLE_NAME = "Videos_Table";
    private static final String VIDEOS_LATER_TABLE_NAME = "Videos_Later_Table";
    private static final String UTIL_TABLE_NAME = "Util_Table";
    private static final String USER_TABLE_NAME = "User_Table";

    // Videos_Table
    private static final String ID = "id";
    /**
     * Remote identifier of a video or user. The video lookup, duplicate check and video delete all
     * match on this column rather than on the local id.
     */
    private static final String ID_AZURE = "id_azure";
    private static final String UPLOADER_ID = "uploader_id";
    private static final String OWNER_NAME = "owner_name";
    private static final String OWNER_ID = "owner_id";
    private static final String UPLOADER_NAME = "uploader_name";
    private static final String UPLOAD_DATE = "upload_date";
    private static final String SHARED_COMMENT = "shared_comments";
    private static final String THUMBNAIL_URL = "thumbnail_url";
    private static final String DOWNLOADED_AT = "downloaded_at";
    private static final String FILE_NAME = "file_name";
    private static final String FILE_URL = "file_url";
    private static final String IS_GYRO = "is_gyro";
    private static final String IS_DOWNLOADED = "is_downloaded";
    private static final String IS_LANDSCAPE = "is_landscape";
    private static final String VIEWS_NUMBER = "views_number";
    private static final String FRAMES_NUMBER ="frame_number";
    // Videos_Later_Table
    private static final String SHOULD_BE_REMOVED = "should_remove";
    /**
     * Local locations for a queued video, filled by insertLaterVideoInDatabase from the video's
     * thumbnail name and file name.
     */
    private static final String FILE_PATH = "file_path";
    private static final String THUMBNAIL_PATH = "thumbnail_path";
    // Util_table
    private static final String QUERY_DATE = "query_date";
    private static final String OLDER_QUERY_DATE = "older_query_date";
    /**
     * A single integer that getMaxVideoNumber reads and setMaxVideoNumber overwrites; it starts at
     * 0 from the seed row.
     */
    private static final String MAX_VIDEO_NUMBER = "max_video_order";
    // User_Table
    private static final String USERNAME = "username";
    private static final String USER_DESCRIPTION = "description";
    private static final String USER_URL = "url";
    private static final String PROFILE_PICTURE_URL = "profile_picture";
    private static final String USER_EMAIL = "email";


    /**
     * Builds the schema the first time the database file is opened; the outer class only asks it
     * for a writable connection and closes it.
     */
    private static class openHelper extends SQLiteOpenHelper {

        public openHelper(Context context) {
            super(context, DB_NAME, null , DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Each row has a local autoincrement id and a required remote id; every other column
            // may be NULL, and the three is_ columns hold the flags as 0 or 1.
            db.execSQL( "CREATE TABLE " + VIDEOS_TABLE_NAME +
                    " (" +
                    ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    ID_AZURE + " TEXT NOT NULL, " +
                    UPLOADER_ID + " TEXT , " +
                    OWNER_ID + " TEXT , " +
                    UPLOADER_NAME + " TEXT , " +
                    OWNER_NAME + " TEXT, " +
                    UPLOAD_DATE + " TEXT, " +
                    SHARED_COMMENT + " TEXT, " +
                    THUMBNAIL_URL + " TEXT, " +
                    DOWNLOADED_AT + " TEXT, " +
                    FILE_NAME + " TEXT, " +
                    FILE_URL + " TEXT, " +
                    IS_GYRO + " INTEGER, " +
                    IS_LANDSCAPE + " INTEGER, " +
                    IS_DOWNLOADED + " INTEGER, " +
                    VIEWS_NUMBER + " INTEGER, " +
                    FRAMES_NUMBER + " INTEGER" +
                    "); ");

            // Queue of locally held videos with no remote id. The should_remove column marks the
            // rows that removeTempLater discards in bulk.
            db.execSQL( "CREATE TABLE " + VIDEOS_LATER_TABLE_NAME +
                    " (" +
                    ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    SHARED_COMMENT + " TEXT, " +
                    THUMBNAIL_PATH + " TEXT, " +
                    FILE_PATH + " TEXT, " +
                    IS_GYRO + " INTEGER, " +
                    SHOULD_BE_REMOVED + " INTEGER, " +
                    IS_LANDSCAPE + " INTEGER, " +
                    FRAMES_NUMBER + " INTEGER" +
                    "); ");

            // User table written only by setCurrentUser, which deletes the existing rows before it
            // inserts, so the table holds at most one row.
            db.execSQL( "CREATE TABLE " + USER_TABLE_NAME +
                    " (" +
                    ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    ID_AZURE + " TEXT NOT NULL, " +
                    USERNAME + " TEXT , " +
                    USER_DESCRIPTION + " TEXT , " +
                    USER_URL + " TEXT , " +
                    PROFILE_PICTURE_URL + " TEXT , " +
                    USER_EMAIL + " INTEGER" +
                    "); ");


            db.execSQL( "CREATE TABLE " + UTIL_TABLE_NAME +
                    " (" +
                    ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    QUERY_DATE + " TEXT , " +
                    OLDER_QUERY_DATE + " TEXT , " +
                    MAX_VIDEO_NUMBER + " INTEGER" +
                    "); ");

            // Seeds the single bookkeeping row, so getMaxVideoNumber has a row to read and
            // setMaxVideoNumber, which has no WHERE clause, has a row to change. The two query
            // dates start as the text "null", not as SQL NULL.
            db.execSQL("insert into " + UTIL_TABLE_NAME + " (" + QUERY_DATE + "," + OLDER_QUERY_DATE + "," + MAX_VIDEO_NUMBER + ")" +
                    " values (\"null\",\"null\",0)");

        }


        /**
         * The platform calls this when DB_VERSION is higher than the version stored in the file.
         * It does nothing here, so the existing tables are left as they are.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }


    /**
     * Stores only the context; no database is opened until open() is called.
     */
    public TiltrCoreDataService (Context c){
        this.dbContext=c;
    }

    /**
     * Creates the helper and gets a writable connection, which runs onCreate on a fresh install.
     * This may throw SQLiteException if the database cannot be opened for writing.
     */
    public void open() {
        openHelper = new openHelper(dbContext);
        this.myDatabase = openHelper.getWritableDatabase();
    }


    /**
     * Returns 0 when the table is empty, and otherwise the value from the first row the cursor
     * returns.
     */
    public int getMaxVideoNumber (){
        int value = 0;
        Cursor queryCursor = this.myDatabase.query(UTIL_TABLE_NAME, new String[] { MAX_VIDEO_NUMBER }, null, null, null, null, null);
        if(queryCursor.getCount()>0){
            queryCursor.moveToFirst();
            value = queryCursor.getInt(0);
        }
        queryCursor.close();


        return value;
    }

    public void setMaxVideoNumber (int number){
        // With no WHERE clause, this sets every row in the bookkeeping table, and onCreate inserts
        // exactly one. The int is written straight into the SQL text.
        this.myDatabase.execSQL ("update " + UTIL_TABLE_NAME + " set " + MAX_VIDEO_NUMBER + " = " + number + ";");
    }

    /**
     * Returns null when no user is stored. Column 0, the local id, is fetched but skipped: the
     * constructor gets columns 1 to 6, which are remote id, email, username, picture URL,
     * description and URL.
     */
    public User getCurrentUser() {
        User user = null;
        Cursor queryCursor = this.myDatabase.query(USER_TABLE_NAME, new String[] { ID, ID_AZURE, USER_EMAIL, USERNAME, PROFILE_PICTURE_URL, USER_DESCRIPTION, USER_URL }, null, null, null, null, null);
        if(queryCursor.getCount()>0){
            queryCursor.moveToFirst();
            user = new User(queryCursor.getString(1),queryCursor.getString(2),queryCursor.getString(3),queryCursor.getString(4),queryCursor.getString(5),queryCursor.getString(6));
        }
        queryCursor.close();
        return user;
    }

    public void setCurrentUser (User user){
        // Clearing the table first keeps at most one user row, so getCurrentUser and the setters
        // that update without a WHERE clause all act on the same record.
        this.myDatabase.execSQL ("delete from " + USER_TABLE_NAME + "; ");
        SQLiteStatement myStatement = this.myDatabase.compileStatement("insert into " + USER_TABLE_NAME + " ("
                + ID_AZURE + ","
                + USER_EMAIL + ","
                + USERNAME + ","
                + PROFILE_PICTURE_URL + ","
                + USER_DESCRIPTION + ","
                + USER_URL +
                ") values (?,?,?,?,?,?)");
        // bindString throws IllegalArgumentException on null, so every getter used here must
        // return a non-null value.
        myStatement.bindString(1,user.getId_azure());
        myStatement.bindString(2,user.getEmail_address());
        myStatement.bindString(3,user.getUsername());
        myStatement.bindString(4,user.getProfilePictureUrl());
        myStatement.bindString(5,user.getUserDescription());
        myStatement.bindString(6,user.getUserUrl());
        myStatement.execute();
        myStatement.close();
    }

    /**
     * Reads every cached video in the order the table returns them, one TiltrVideo per row;
     * returns an empty list when the table is empty.
     */
    public ArrayList<TiltrVideo> getAllVideosFromDB (){
        ArrayList<TiltrVideo>videoList = new ArrayList<>();
        Cursor queryCursor = this.myDatabase.query(
                VIDEOS_TABLE_NAME,
                new String[] {
                        ID,ID_AZURE,
                        UPLOADER_ID,UPLOADER_NAME,
                        UPLOAD_DATE,
                        SHARED_COMMENT,
                        THUMBNAIL_URL,
                        DOWNLOADED_AT,
                        FILE_NAME,
                        FILE_URL,
                        IS_GYRO,
                        IS_LANDSCAPE,
                        FRAMES_NUMBER,
                        IS_DOWNLOADED,
                        VIEWS_NUMBER,
                        OWNER_ID,
                        OWNER_NAME,
                }, null, null, null, null, null);
        // Indexes follow the projection above. Indexes 4 and 7 are the date strings. Indexes 10,
        // 11 and 13 are flags, turned into booleans by != 0, so a stored 1 gives true and 0 gives
        // false. Indexes 12 and 14 are the frame and view counts.
        while (queryCursor.moveToNext()){
            TiltrVideo tiltrVideo = null;

            // A new formatter is made for each row. The pattern ends in a literal Z and parses in
            // the device's default time zone, matching the formatter insertVideoInDatabase writes
            // with.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault());
            Date uploadDate=null;
            Date downloadedAt=null;
            // A parse failure is only logged, and the row is still added. The date that failed and
            // any date after it stay null, so if upload_date fails, downloaded_at is never parsed.
            try {
                uploadDate = sdf.parse(queryCursor.getString(4));
                downloadedAt = sdf.parse(queryCursor.getString(7));
            } catch (ParseException e) {
                e.printStackTrace();
            }

            tiltrVideo = new TiltrVideo(queryCursor.getString(1),
                    queryCursor.getString(2),
                    queryCursor.getString(3),
                    uploadDate,
                    queryCursor.getString(5),
                    queryCursor.getString(6),
                    downloadedAt,
                    queryCursor.getString(8),
                    queryCursor.getString(9),
                    queryCursor.getInt(10) != 0,
                    queryCursor.getInt(11) != 0,
                    queryCursor.getInt(12),
                    queryCursor.getInt(13) != 0,
                    queryCursor.getInt(14),
                    queryCursor.getString(15),
                    queryCursor.getString(16));
            videoList.add (tiltrVideo);
        }
        queryCursor.close();
        return videoList;
    }

    /**
     * Saved-later rows have no remote id or URLs. The shorter constructor gets the local id first,
     * then the comment, thumbnail path, file path, gyro flag, landscape flag and frame count.
     */
    public ArrayList<TiltrVideo> getAllLaterVideosFromDB (){
        ArrayList<TiltrVideo>videoList = new ArrayList<>();
        Cursor queryCursor = this.myDatabase.query(
                VIDEOS_LATER_TABLE_NAME,
                new String[] { ID ,SHARED_COMMENT ,THUMBNAIL_PATH,FILE_PATH,IS_GYRO,IS_LANDSCAPE,FRAMES_NUMBER}, null, null, null, null, null);
        while (queryCursor.moveToNext()){
            TiltrVideo tiltrVideo = new TiltrVideo(queryCursor.getInt(0),queryCursor.getString(1),queryCursor.getString(2),queryCursor.getString(3),queryCursor.getInt(4)!=0,queryCursor.getInt(5)!=0,queryCursor.getInt(6));
            videoList.add (tiltrVideo);
        }
        queryCursor.close();
        return videoList;
    }

    /**
     * Sets the downloaded flag on every row with a matching file name. String.valueOf turns a null
     * name into the text "null", which matches only rows that hold that literal text.
     */
    public void setVideoDownloaded (String filename, boolean isDownloaded){
        int booleanValue = 0;
        if(isDownloaded){
            booleanValue = 1;
        }
        this.myDatabase.execSQL ("UPDATE " + VIDEOS_TABLE_NAME + " SET " + IS_DOWNLOADED + " = " + booleanValue + " where " + FILE_NAME + "=?; ",
                new Object[] { String.valueOf(filename) });
    }

    /**
     * Deletes by local id, the first value getAllLaterVideosFromDB passes to each TiltrVideo; has
     * no effect when no row has that id.
     */
    public void deleteFromSavedWithId (int id){
        this.myDatabase.execSQL ("delete from " + VIDEOS_LATER_TABLE_NAME + " where " + ID + "=" + id + "; ");
    }

    /**
     * Removes every cached row with this remote id, whether there are none, one or several.
     */
    public void deleteVideoWithIdAzure (String idAzure){
        this.myDatabase.execSQL ("delete from " + VIDEOS_TABLE_NAME + " where " + ID_AZURE + "=?; ",
                new Object[] { String.valueOf(idAzure) });
    }

    /**
     * Uses the same projection and the same date and flag conversion as getAllVideosFromDB,
     * filtered on the remote id. Returns null when nothing matches, and the first matching row
     * otherwise.
     */
    public TiltrVideo getTiltrVideoByIdAzure(String videoIdAzure) {
        TiltrVideo tiltrVideo = null;
        Cursor queryCursor = this.myDatabase.query(
                VIDEOS_TABLE_NAME,
                new String[] {
                        ID,ID_AZURE,
                        UPLOADER_ID,UPLOADER_NAME,
                        UPLOAD_DATE,
                        SHARED_COMMENT,
                        THUMBNAIL_URL,
                        DOWNLOADED_AT,
                        FILE_NAME,
                        FILE_URL,
                        IS_GYRO,
                        IS_LANDSCAPE,
                        FRAMES_NUMBER,
                        IS_DOWNLOADED,
                        VIEWS_NUMBER,
                        OWNER_ID,
                        OWNER_NAME,
                }, ID_AZURE + "=?", new String[] { String.valueOf(videoIdAzure) }, null, null, null);
        if (queryCursor.getCount()>0){
            queryCursor.moveToFirst();

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault());
            Date uploadDate=null;
            Date downloadedAt=null;
            try {
                uploadDate = sdf.parse(queryCursor.getString(4));
                downloadedAt = sdf.parse(queryCursor.getString(7));
            } catch (ParseException e) {
                e.printStackTrace();
            }

            tiltrVideo = new TiltrVideo(queryCursor.getString(1),
                    queryCursor.getString(2),
                    queryCursor.getString(3),
                    uploadDate,
                    queryCursor.getString(5),
                    queryCursor.getString(6),
                    downloadedAt,
                    queryCursor.getString(8),
                    queryCursor.getString(9),
                    queryCursor.getInt(10) != 0,
                    queryCursor.getInt(11) != 0,
                    queryCursor.getInt(12),
                    queryCursor.getInt(13) != 0,
                    queryCursor.getInt(14),
                    queryCursor.getString(15),
                    queryCursor.getString(16));
        }
        queryCursor.close();
        return tiltrVideo;
    }

    /**
     * Returns true only when a new row was written. A video whose remote id is already stored is
     * skipped, nothing is updated, and the method returns false.
     */
    public boolean insertVideoInDatabase (TiltrVideo tiltrVideo){
        boolean venit_nou = false;
        if (!videoExistsInDatabase(tiltrVideo)){
            venit_nou = true;
            // Dates are written with the same pattern and default time zone the readers parse
            // with, so reading a row back gives the same instant to the millisecond.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault());
            String dataUpload = sdf.format(tiltrVideo.getUpload_date());
            String dataDownloaded = sdf.format(tiltrVideo.getDownloaded_at());
            // Each boolean becomes 1 or 0 for its INTEGER flag column. For example, a gyro video
            // is stored with is_gyro = 1.
            int isGyro=0;
            int isLandscape=0;
            int isDownloaded = 0;
            if(tiltrVideo.isIs_gyro()){
                isGyro=1;
            }
            if(tiltrVideo.isIs_landscape()){
                isLandscape=1;
            }
            if(tiltrVideo.isDownlaoded()){
                isDownloaded=1;
            }
            SQLiteStatement myStatement = this.myDatabase.compileStatement("insert into " + VIDEOS_TABLE_NAME + " ("
                    + ID_AZURE + ","
                    + UPLOADER_ID + ","
                    + UPLOADER_NAME + ","
                    + UPLOAD_DATE + ","
                    + SHARED_COMMENT + ","
                    + THUMBNAIL_URL + ","
                    + DOWNLOADED_AT + ","
                    + FILE_NAME + ","
                    + FILE_URL + ","
                    + IS_GYRO + ","
                    + IS_LANDSCAPE + ","
                    + FRAMES_NUMBER + ","
                    + IS_DOWNLOADED + ","
                    + VIEWS_NUMBER + ","
                    + OWNER_ID + ","
                    + OWNER_NAME +
                    ") values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
            // Binding positions follow the column list above: positions 1 to 9 are text, 10 to 14
            // are numbers, and 15 and 16 are the owner fields.
            myStatement.bindString(1,tiltrVideo.getId_azure());
            myStatement.bindString(2,tiltrVideo.getUploader_id());
            myStatement.bindString(3,tiltrVideo.getUploader_name());
            myStatement.bindString(4,dataUpload);
            myStatement.bindString(5,tiltrVideo.getShared_comments());
            myStatement.bindString(6,tiltrVideo.getThumbnail_url());
            myStatement.bindString(7,dataDownloaded);
            myStatement.bindString(8,tiltrVideo.getFile_name());
            myStatement.bindString(9,tiltrVideo.getFile_url());
            myStatement.bindLong(10,isGyro);
            myStatement.bindLong(11,isLandscape);
            myStatement.bindLong(12,tiltrVideo.getFrames_number());
            myStatement.bindLong(13, isDownloaded);
            myStatement.bindLong(14,tiltrVideo.getViewsNumber());
            myStatement.bindString(15, tiltrVideo.getOwner_id());
            // A null owner name is replaced with the text "null" on the caller's own object,
            // because bindString does not accept null; the caller sees this change.
            if(tiltrVideo.getOwner_name()==null){
                tiltrVideo.setOwner_name("null");
            }
            myStatement.bindString(16, tiltrVideo.getOwner_name());
            myStatement.execute();
            myStatement.close();
        }
        return venit_nou;
    }

    /**
     * Drops only the queued rows that were inserted with shouldBeRemoved set to true; rows
     * inserted with false are kept.
     */
    public void removeTempLater (){
        this.myDatabase.execSQL ("delete from " + VIDEOS_LATER_TABLE_NAME + " where " + SHOULD_BE_REMOVED + "=1 ");
    }

    /**
     * Always returns true. There is no duplicate check, so inserting the same video twice creates
     * two rows with different local ids.
     */
    public boolean insertLaterVideoInDatabase (TiltrVideo tiltrVideo, boolean shouldBeRemoved){
        int isGyro=0;
        int isLandscape=0;
        int shouldBeRemovedInt = 0;
        if(shouldBeRemoved){
            shouldBeRemovedInt=1;
        }
        if(tiltrVideo.isIs_gyro()){
            isGyro=1;
        }
        if(tiltrVideo.isIs_landscape()){
            isLandscape=1;
        }
        SQLiteStatement myStatement = this.myDatabase.compileStatement("insert into " + VIDEOS_LATER_TABLE_NAME + " ("
                + SHARED_COMMENT + ","
                + THUMBNAIL_PATH + ","
                + FILE_PATH + ","
                + IS_GYRO + ","
                + IS_LANDSCAPE + ","
                + FRAMES_NUMBER + ","
                + SHOULD_BE_REMOVED +
                ") values (?,?,?,?,?,?,?)");
        myStatement.bindString(1,tiltrVideo.getShared_comments());
        // As with the owner name, a null thumbnail name is replaced with "null" on the caller's
        // object before it is bound.
        if(tiltrVideo.getThumbnailName()==null){
            tiltrVideo.setThumbnailName("null");
        }
        myStatement.bindString(2,tiltrVideo.getThumbnailName());
        // The video's file name goes into the file_path column, and getAllLaterVideosFromDB reads
        // it back as the fourth value.
        myStatement.bindString(3,tiltrVideo.getFile_name());
        myStatement.bindLong(4,isGyro);
        myStatement.bindLong(5,isLandscape);
        myStatement.bindLong(6,tiltrVideo.getFrames_number());
        myStatement.bindLong(7,shouldBeRemovedInt);
        myStatement.execute();
        myStatement.close();
        return true;
    }

    /**
     * Compares only the remote id; two videos with different content but the same remote id count
     * as the same video.
     */
    public boolean videoExistsInDatabase (TiltrVideo tiltrVideo){
        Cursor queryCursor = this.myDatabase.query(
                VIDEOS_TABLE_NAME,
                new String[] {ID_AZURE}, ID_AZURE + "=?", new String[] { String.valueOf(tiltrVideo.getId_azure()) }, null, null, null);
        boolean result = queryCursor.getCount()>0;
        queryCursor.close();
        return result;
    }

    /**
     * Sets the view count on every row with this remote id; the count is written straight into the
     * SQL text.
     */
    public void setViewNumberForVideoId (String idAzure, int viewNumber){
        this.myDatabase.execSQL ("UPDATE " + VIDEOS_TABLE_NAME + " SET " + VIEWS_NUMBER + " = " + viewNumber + " where " + ID_AZURE + "=?; ",
                new Object[] { String.valueOf(idAzure) });
    }

    /**
     * Has no WHERE clause, so it relies on the table holding at most one row; when no user is
     * stored, nothing changes.
     */
    public void setCurrentUserDescription (String userDescription){
        this.myDatabase.execSQL ("UPDATE " + USER_TABLE_NAME + " SET " + USER_DESCRIPTION + " = ? ",
                new Object[] { String.valueOf(userDescription) });
    }

    /**
     * Like the description setter, this updates the single stored user row, and a null argument is
     * stored as the text "null".
     */
    public void setCurrentUserUrl (String urlString){
        this.myDatabase.execSQL ("UPDATE " + USER_TABLE_NAME + " SET " + USER_URL + " = ? ",
                new Object[] { String.valueOf(urlString) });
    }

    /**
     * Removes the stored user and all cached videos; the saved-later queue and the bookkeeping row
     * are kept.
     */
    public void cleanUserDB (){
        this.myDatabase.execSQL ("delete from " + USER_TABLE_NAME + "; ");
        clearVideosTable();
    }

    public void clearVideosTable (){
        this.myDatabase.execSQL ("delete from " + VIDEOS_TABLE_NAME + "; ");
    }

    /**
     * Closes the connection that open() created. Because myDatabase still refers to that closed
     * connection, open() must be called again before any further queries.
     */
    public void close (){
        openHelper.close();
    }

    /**
     * The same unconditional single-row update as the other user setters.
     */
    public void updateMainUserProfilePicture (String profPictUrl){
        this.myDatabase.execSQL ("UPDATE " + USER_TABLE_NAME + " SET " + PROFILE_PICTURE_URL + " = ? ",
                new Object[] { String.valueOf(profPictUrl) });
    }

    /**
     * Returns true when at least one row has this file name and a downloaded flag of 1. It returns
     * false for unknown names and for rows whose flag is 0.
     */
    public boolean getIsDownloadedForFile (String fileName){
        Cursor queryCursor;
        queryCursor = this.myDatabase.query(
                VIDEOS_TABLE_NAME,
                new String[] {IS_DOWNLOADED}, FILE_NAME + "=? AND " + IS_DOWNLOADED + " =1", new String[] { String.valueOf(fileName) }, null, null, null);
        boolean result = queryCursor.getCount()>0;
        queryCursor.close();
        return result;
    }

}
