/*
 * Moves help topics and replies between server JSON and four local SQLite tables, and turns the
 * rows back into HelpTopicModel and HelpReplyModel objects for the screens. Save methods run their
 * deletes and inserts inside one transaction and build models straight from the JSON. Load methods
 * rebuild the same models from the rows and add the same display values: a picture list split on
 * commas, a solved flag from backid, an answer label with a suffix, and an "@name:" prefix found
 * by looking up a reply's parent. Topics must be saved before loadHelpTopic or loadMyHelpTopic can
 * find them, and the reply saves also overwrite the stored topic's backid.
 */
package com.melvetro.huangqiu.dawm.util;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melvetro.huangqiu.dawm.application.DawmApplication;
import com.melvetro.huangqiu.dawm.model.HelpReplyModel;
import com.melvetro.huangqiu.dawm.model.HelpTopicModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static helpers that cache help topics and their replies in local SQLite tables. helptopic and
 * helpreply hold the general list, and myhelptopic and myhelpreply hold the per-account list.
 * Every method gets its own database handle and closes it before returning. Errors are caught and
 * never rethrown, so the result is the only failure signal. Loads return null, topic-list saves
 * return an empty list, reply saves, removals and adds return null, and saveMyHelpTopicWithReplies returns
 * false.
 */
public final class HelpDao {
    
    /**
     * Replace mode: the whole helptopic table is emptied before the new topics are inserted, so
     * only this response's topics remain afterwards. On any failure the transaction rolls back and
     * the old rows stay.
     */
    public static List<HelpTopicModel> saveHelpTopics(JSONObject jsonObj) {
        return saveHelpTopics(jsonObj, true);
    }
    
    /**
     * Adds the topics in jsonObj's "topic" array to helptopic, keeping the stored ones (load more,
     * a posted topic, a pushed one), so that the detail screen can read them.
     */
    public static List<HelpTopicModel> addHelpTopics(JSONObject jsonObj) {
        return saveHelpTopics(jsonObj, false);
    }
    
    /**
     * Shared body for the replace and add entry points. It inserts one helptopic row per element
     * of the "topic" array and builds the matching model from the same JSON object in the same
     * pass. With replace false, a topic whose tid is already stored is inserted again. What
     * happens then depends on the table's constraints, which this class does not declare.
     */
    private static List<HelpTopicModel> saveHelpTopics(JSONObject jsonObj, boolean replace) {
        
        SQLiteDatabase db = DawmApplication.getInstance().getDataManager().getWritableDatabase();
        db.beginTransaction();
        
        List<HelpTopicModel> helps = new ArrayList<HelpTopicModel>();
        
        try {
            
            // The delete runs inside the transaction. If a later step throws, endTransaction rolls
            // it back together with any inserts, so the old list is not lost.
            String sql1 = "delete from helptopic";
            if (replace) {
                db.execSQL(sql1);
            }
            
            // optJSONArray gives null when "topic" is absent or not an array. The length() call
            // then throws, the catch takes over, and the caller gets an empty list with nothing
            // changed.
            JSONArray array = jsonObj.optJSONArray("topic");
            int length = array.length();
            
            for (int i = 0; i < length; i++) {
            
                JSONObject obj = array.getJSONObject(i);
                
                // The 17 placeholders follow this column order, with sex before avatar. The bind
                // array below must keep that order. The select in loadHelpTopics uses a different
                // order (avatar before sex), so copy its indexes from the select, not from here.
                String sql = "insert into helptopic(tid, account, name, sex, avatar, personalized, " +
                            "updatetime, type, content, picture, voice, backid, urgencydegree, answer, " +
                            "district, reply, time) " +
                        "values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
                db.execSQL(sql, new Object[] {
                        obj.optString("tid"),              //0
                        obj.optString("account"),          //1
                        obj.optString("name"),             //2
                        obj.optString("sex"),              //3
                        obj.optString("avatar"),           //4
                        obj.optString("personalized"),     //5
                        obj.optString("updatetime"),       //6
                        obj.optString("type"),             //7
                        obj.optString("content"),          //8
                        obj.optString("picture"),          //9
                        obj.optString("voice"),            //10
                        obj.optString("backid"),           //11
                        obj.optString("urgencydegree"),    //12
                        obj.optString("answer"),           //13
                        obj.optString("district"),         //14
                        obj.optString("reply"),            //15
                        obj.optString("time")              //16
                });
                
                // The model comes from the JSON, not from reading the row back. Keep the
                // derivations below in step with loadHelpTopics, so that a freshly saved list and
                // a reloaded list look the same.
                HelpTopicModel item = new HelpTopicModel();
                item.setTid(obj.optString("tid"));
                item.setAccount(obj.optString("account"));
                item.setName(obj.optString("name"));
                item.setAvatar(obj.optString("avatar"));
                item.setSex(obj.optString("sex"));
                item.setPersonalized(obj.optString("personalized"));
                item.setUpdatetime(obj.optString("updatetime"));
                item.setType(obj.optString("type"));
                item.setContent(obj.optString("content"));
                
                // A non-blank picture string becomes a list by splitting on commas. For example,
                // "a.jpg,b.jpg" gives two URLs. Per String.split, a trailing comma adds no empty
                // entry, but ",a.jpg" gives an empty first entry. A blank string or a missing key
                // (optString gives "") leaves the list null rather than empty.
                String picture = obj.optString("picture");
                if (picture != null && !picture.trim().equals("")) {
                    List<String> pictureUrls = new ArrayList<String>();
                    String[] pictureStrs = picture.split(",");
                    for (String url : pictureStrs) {
                        pictureUrls.add(url);
                    }
                    item.setPictureUrls(pictureUrls);
                } else {
                    item.setPictureUrls(null);
                }
                
                item.setVoice(obj.optString("voice"));
                
                String backid = obj.optString("backid");
                item.setBackid(backid);
                // A non-blank backid marks the topic solved. updateMyTopicBackid writes the accepted
                // reply's rid into this column.
                if (backid != null && !backid.trim().equals("")) {
                    item.setSolve(true);
                } else {
                    item.setSolve(false);
                }
                
                item.setUrgencydegree(obj.optString("urgencydegree"));
                
                // The stored count string gets a fixed suffix for display. For example, "3"
                // becomes "3人回答". A blank or missing count shows as "0人回答". The column itself
                // keeps the bare count.
                String answer = obj.optString("answer");
                if (answer != null && !answer.trim().equals("")) {
                    answer = answer + "人回答";
                } else {
                    answer = "0人回答";
                }
                item.setAnswer(answer);
                
                item.setDistrict(obj.optString("district"));
                
                // The "reply" field holds a JSON array as text, for example
                // "[{\"rid\":\"7\",...}]". It is parsed into preview replies that carry only the
                // eight fields set below; avatar, sex and time stay unset. If the text is not a
                // valid array, a JSONException aborts the whole batch.
                String reply = obj.optString("reply");
                if (reply != null && !reply.trim().equals("")) {
                    List<HelpReplyModel> replyList = new ArrayList<HelpReplyModel>();
                    JSONArray replyArr = new JSONArray(reply);
                    for (int j = 0; j < replyArr.length(); j++) {
                        // optJSONObject returns null for an element that is not an object. The
                        // next call then throws a NullPointerException, which rolls back every
                        // topic in this call.
                        JSONObject rObj = replyArr.optJSONObject(j);
                        HelpReplyModel rItem = new HelpReplyModel();
                        rItem.setRid(rObj.optString("rid"));
                        rItem.setTopicid(rObj.optString("topicid"));
                        rItem.setParentid(rObj.optString("parentid"));
                        rItem.setType(rObj.optString("type"));
                        rItem.setContent(rObj.optString("content"));
                        rItem.setAccount(rObj.optString("account"));
                        rItem.setName(rObj.optString("name"));
                        rItem.setReplyWho(rObj.optString("replyWho"));
                        replyList.add(rItem);
                    }
                    // When the reply text is blank, setReplyList is never called. The model keeps
                    // whatever default HelpTopicModel gives it.
                    item.setReplyList(replyList);
                }
                
                item.setTime(obj.optString("time"));
                helps.add(item);
            }
            
            // This is reached only after every element has been inserted and parsed, so the delete
            // and all inserts commit together or not at all.
            db.setTransactionSuccessful();
            
        } catch (Exception e) {
            // Partial results are thrown away. An empty list therefore means either an empty
            // "topic" array or a failed save, and callers cannot tell the two apart.
            helps = new ArrayList<HelpTopicModel>();
        } finally {
            // endTransaction commits only if setTransactionSuccessful ran. Otherwise it rolls
            // back.
            db.endTransaction();
            if (db != null) {
                db.close();
            }
        }
        
        return helps;
    }
    
    /**
     * Reads at most 15 helptopic rows, ordered by tid descending, and rebuilds each model the same
     * way saveHelpTopics does. An empty table gives an empty list. Any exception, such as bad JSON
     * in the reply column, gives null.
     */
    public static List<HelpTopicModel> loadHelpTopics() {
        
        SQLiteDatabase db = DawmApplication.getInstance().getDataManager().getReadableDatabase();
        
        List<HelpTopicModel> helps = new ArrayList<HelpTopicModel>();
        
        // Cursor indexes follow this select list, not the insert order. Index 3 is avatar and 4 is
        // sex. "limit 0, 15" means offset 0 and at most 15 rows.
        String sql = "select tid, account, name, avatar, sex, personalized, " +               //0 - 5
                    "updatetime, type, content, picture, voice, backid, " +                    //6 - 11
                    "urgencydegree, answer, district, reply, time  " +                         //12 - 16
                "from helptopic " +
                "order by tid desc limit 0, 15";
        
        Cursor cur = null;
        
        try {
            
            cur = db.rawQuery(sql, null);
            
            while (cur.moveToNext()) {
                HelpTopicModel item = new HelpTopicModel();
                item.setTid(cur.getString(0));
                item.setAccount(cur.getString(1));
                item.setName(cur.getString(2));
                item.setAvatar(cur.getString(3));
                item.setSex(cur.getString(4));
                item.setPersonalized(cur.getString(5));
                item.setUpdatetime(cur.getString(6));
                item.setType(cur.getString(7));
                item.setContent(cur.getString(8));
                
                // The comma-split rule is the same as in saveHelpTopics. A null or blank column
                // leaves pictureUrls null.
                String picture = cur.getString(9);
                if (picture != null && !picture.trim().equals("")) {
                    List<String> pictureUrls = new ArrayList<String>();
                    String[] pictureStrs = picture.split(",");
                    for (String url : pictureStrs) {
                        pictureUrls.add(url);
                    }
                    item.setPictureUrls(pictureUrls);
                } else {
                    item.setPictureUrls(null);
                }
                
                item.setVoice(cur.getString(10));
                
                // backid is read from index 11. A non-blank value marks the topic solved, exactly
                // as when saving.
                String backid = cur.getString(11);
                item.setBackid(backid);
                if (backid != null && !backid.trim().equals("")) {
                    item.setSolve(true);
                } else {
                    item.setSolve(false);
                }
                
                item.setUrgencydegree(cur.getString(12));
                
                // A null column is handled like a blank one, so a row with no answer count still
                // shows "0人回答".
                String answer = cur.getString(13);
                if (answer != null && !answer.trim().equals("")) {
                    answer = answer + "人回答";
                } else {
                    answer = "0人回答";
                }
                item.setAnswer(answer);
                
                item.setDistrict(cur.getString(14));
                
                // The reply column holds JSON array text, which is parsed here on every load.
                // Invalid text throws, and the catch makes the whole method return null, not just
                // skip this row.
                String reply = cur.getString(15);
                if (reply != null && !reply.trim().equals("")) {
                    List<HelpReplyModel> replyList = new ArrayList<HelpReplyModel>();
                    JSONArray jsonArray = new JSONArray(reply);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject obj = jsonArray.optJSONObject(i);
                        HelpReplyModel rItem = new HelpReplyModel();
                        rItem.setRid(obj.optString("rid"));
                        rItem.setTopicid(obj.optString("topicid"));
                        rItem.setParentid(obj.optString("parentid"));
                        rItem.setType(obj.optString("type"));
                        rItem.setContent(obj.optString("content"));
                        rItem.setAccount(obj.optString("account"));
                        rItem.setName(obj.optString("name"));
                        rItem.setReplyWho(obj.optString("replyWho"));
                        replyList.add(rItem);
                    }
                    item.setReplyList(replyList);
                }
                
                item.setTime(cur.getString(16));
                helps.add(item);
            }
            
        } catch (Exception e) {
            e.toString();
            // null, not an empty list, marks a read failure. Callers can tell "nothing cached"
            // (empty) apart from "cache unreadable" (null).
            helps = null;
        } finally {
            if (cur != null) {
                cur.close();
            }
            if (db != null) {
                db.close();
            }
        }
        
        return helps;
    }
    
    /**
     * Looks up one helptopic row by tid for the detail view. It returns null when no row matches
     * or the read fails. String.valueOf turns a null tid into the text "null", so a null argument
     * matches no real topic.
     */
    public static HelpTopicModel loadHelpTopic(String tid) {
        
        SQLiteDatabase db = DawmApplication.getInstance().getDataManager().getReadableDatabase();
        
        HelpTopicModel topic = null;
        // This select leaves out the reply column, so index 15 here is time, not reply. The
        // returned topic never has a reply list; the full list comes from loadHelpReplies.
        String sql = "select tid, account, name, avatar, sex, personalized, " +                  //0 - 5
                    "updatetime, type, content, picture, voice, backid, " +                         //6 - 11
                    "urgencydegree, answer, district, time  " +                                     //12 - 15
                "from helptopic " +
                "where tid = ? ";
        
        Cursor cur = null;
        
        try {
            cur = db.rawQuery(sql, new String[] { String.valueOf(tid) });
            // Only the first matching row is used. If the same tid was stored twice in add mode,
            // which row comes first is not fixed by this query.
            if (cur.moveToNext()) {
                topic = new HelpTopicModel();
                topic.setTid(cur.getString(0));
                topic.setAccount(cur.getString(1));
                topic.setName(cur.getString(2));
                topic.setAvatar(cur.getString(3));
                topic.setSex(cur.getString(4));
                topic.setPersonalized(cur.getString(5));
                topic.setUpdatetime(cur.getString(6));
                topic.setType(cur.getString(7));
                topic.setContent(cur.getString(8));
                
                String picture = cur.getString(9);
                if (picture != null && !picture.trim().equals("")) {
                    List<String> pictureUrls = new ArrayList<String>();
                    String[] pictureStrs = picture.split(",");
                    for (String url : pictureStrs) {
                        pictureUrls.add(url);
                    }
                    topic.setPictureUrls(pictureUrls);
                } else {
                    topic.setPictureUrls(null);
                }
                
                topic.setVoice(cur.getString(10));
                
                String backid = cur.getString(11);
                topic.setBackid(backid);
                if (backid != null && !backid.trim().equals("")) {
                    topic.setSolve(true);
                } else {
                    topic.setSolve(false);
                }
                
                topic.setUrgencydegree(cur.getString(12));
                
                String answer = cur.getString(13);
                if (answer != null && !answer.trim().equals("")) {
                    answer = answer + "人回答";
                } else {
                    answer = "0人回答";
                }
                topic.setAnswer(answer);
                
                topic.setDistrict(cur.getString(14));
                
                topic.setTime(cur.getString(15));
            }
        } catch (Exception e) {
            e.toString();
            topic = null;
        } finally {
            if (cur != null) {
                cur.close();
            }
            if (db != null) {
                db.close();
            }
        }
        
        return topic;
    }
    
    public static List<HelpReplyModel> loadHelpReplies(String tid) {
        
        SQLiteDatabase db = DawmApplication.getInstance().getDataManager().getReadableDatabase();
        
        List<HelpReplyModel> replyList = new ArrayList<HelpReplyModel>();
        
        // Cursor indexes follow this select list. Index 2 is parentid, and 3 through 11 are the
        // author and content fields.
        String replySql = "select rid, topicid, parentid, account, name, avatar, sex, personalized, " +       //0 - 7
                        "updatetime, type, content, time  " +                                                   //8 - 11
                    "from helpreply " +
                    "where topicid = ? " +
                    "order by rid desc ";
        
        Cursor cur = null;
        
        try {
            cur = db.rawQuery(replySql, new String[] { String.valueOf(tid) });
            
            while (cur.moveToNext()) {
                HelpReplyModel reply = new HelpReplyModel();
                reply.setRid(cur.getString(0));
                reply.setTopicid(cur.getString(1));
                String parentId = cur.getString(2);
                reply.setParentid(parentId);
                // For a reply whose parentid is "5", the parent's name, say "Li", gives replyWho
                // "@Li:". If no row has rid "5", for example because the parent was removed,
                // replyWho stays unset.
                if (parentId != null && !"".equals(parentId)) {
                    String sql = "select name from helpreply "
                               + "where rid = ?";
                    // This inner query runs on the same handle while the outer cursor is still
                    // open. It matches rid across the whole table, not only within this topic.
                    Cursor c = db.rawQuery(sql, new String[] { parentId });
                    if (c.moveToNext()) {
                        reply.setReplyWho("@" + c.getString(0) + ":");
                    }
                    if (c != null) {
                        c.close();
                    }
                }
                reply.setAccount(cur.getString(3));
                reply.setName(cur.getString(4));
                reply.setAvatar(cur.getString(5));
                reply.setSex(cur.getString(6));
                reply.setPersonalized(cur.getString(7));
                reply.setUpdatetime(cur.getString(8));
                reply.setType(cur.getString(9));
                reply.setContent(cur.getString(10));
                reply.setTime(cur.getString(11));
                replyList.add(reply);
            }
        } catch (Exception e) {
            replyList = null;
        } finally {
            if (cur != null) {
                cur.close();
            }
            if (db != null) {
                db.close();
            }
        }
        
        return replyList;
    }
    
    /**
     * Does the same as loadHelpReplies, but reads the per-account table myhelpreply. The
     * parent-name lookup also stays inside myhelpreply.
     */
    public static List<HelpReplyModel> loadMyHelpReplies(String tid) {
        
        SQLiteDatabase db = DawmApplication.getInstance().getDataManager().getReadableDatabase();
        
        List<HelpReplyModel> replyList = new ArrayList<HelpReplyModel>();
        
        String replySql = "select rid, topicid, parentid, account, name, avatar, sex, personalized, " +     //0 - 7
                        "updatetime, type, content, time  " +                                          //8 - 11
                    "from myhelpreply " +
                    "where topicid = ? " +
                    "order by rid desc ";
        
        Cursor cur = null;
        
        try {
            cur = db.rawQuery(replySql, new String[] { String.valueOf(tid) });
            
            while (cur.moveToNext()) {
                HelpReplyModel reply = new HelpReplyModel();
                reply.setRid(cur.getString(0));
                reply.setTopicid(cur.getString(1));
                String parentId = cur.getString(2);
                reply.setParentid(parentId);
                if (parentId != null && !"".equals(parentId)) {
                    // The parent is looked up in myhelpreply, so a parent that exists only in
                    // helpreply gives no "@name:" prefix.
                    String sql = "select name from myhelpreply "
                               + "where rid = ?";
                    Cursor c = db.rawQuery(sql, new String[] { parentId });
                    if (c.moveToNext()) {
                        reply.setReplyWho("@" + c.getString(0) + ":");
                    }
                    if (c != null) {
                        c.close();
                    }
                }
                reply.setAccount(cur.getString(3));
                reply.setName(cur.getString(4));
                reply.setAvatar(cur.getString(5));
                reply.setSex(cur.getString(6));
                reply.setPersonalized(cur.getString(7));
                reply.setUpdatetime(cur.getString(8));
                reply.setType(cur.getString(9));
                reply.setContent(cur.getString(10));
                reply.setTime(cur.getString(11));
                replyList.add(reply);
            }
        } catch (Exception e) {
            replyList = null;
        } finally {
            if (cur != null) {
                cur.close();
            }
            if (db != null) {
                db.close();
            }
        }
        
        return replyList;
    }
    
    /**
     * Fully replaces the cached replies of one topic with the "reply" array and sets that topic's
     * backid from the same object. It then reads the rows back, with parent names resolved, as the
     * return value. On any failure everything rolls back and it returns null.
     */
    public static List<HelpReplyModel> saveHelpReplies(JSONObject jsonObj) {
        
        SQLiteDatabase db = DawmApplication.getInstance().getDataManager().getWritableDatabase();
        db.beginTransaction();
        
        List<HelpReplyModel> replyList = new ArrayList<HelpReplyModel>();
        
        Cursor cur = null;
        
        try {
            
            // "topicid" selects the topic for the backid update, the delete and the read-back. A
            // missing key gives "", which matches no normal topic.
            String tid = jsonObj.optString("topicid");
            String backid = jsonObj.optString("backid");
            
            String sql1 = "update helptopic set "
                        + "backid = ? "
                        + "where tid = ?;";
            
            // The backid update runs first, but it is part of the transaction. If the "reply"
            // array later proves missing, the update is rolled back too.
            db.execSQL(sql1, new Object[] { backid, tid });
            
            String sql2 = "delete from helpreply where topicid = ? ";
            // The old replies are deleted before inserting, so a reply that the server no longer
            // returns disappears from the cache.
            db.execSQL(sql2, new Object[] { tid });
            
            // getJSONArray throws when "reply" is absent. Unlike the optJSONArray used for topics,
            // this goes straight to the catch and the rollback.
            JSONArray array = jsonObj.getJSONArray("reply");
            int length = array.length();
            
            for (int i =0; i < length; i++) {
                JSONObject obj = array.getJSONObject(i);
                
                // This insert uses 12 placeholders with no flag column. The bind order below must
                // match this column list.
                String sql = "insert into helpreply(rid, topicid, parentid, type, content, account, name, " +
                            "avatar, sex, personalized, updatetime, time) " +
                        "values(?,?,?,?,?,?,?,?,?,?,?,?)";
                db.execSQL(sql, new Object[] {
                        obj.optString("rid"),                 //0
                        obj.optString("topicid"),             //1
                        obj.optString("parentid"),            //2
                        obj.optString("type"),                //3
                        obj.optString("content"),             //4
                        obj.optString("account"),             //5
                        obj.optString("name"),                //6
                        obj.optString("avatar"),              //7
                        obj.optString("sex"),                 //8
                        obj.optString("personalized"),        //9
                        obj.optString("updatetime"),          //10
                        obj.optString("time")                 //11
                });
            }
            
            String replySql = "select rid, topicid, parentid, account, name, avatar, sex, personalized, " +     //0 - 7
                        "updatetime, type, content, time  " +                                                   //8 - 11
                    "from helpreply " +
                    "where topicid = ? " +
                    "order by rid desc ";
            
            // The read-back runs inside the open transaction, so it sees the rows just inserted. A
            // reply whose own "topicid" differs from the outer one is still inserted, but it is
            // not returned here.
            cur = db.rawQuery(replySql, new String[] { tid });
            
            while (cur.moveToNext()) {
                HelpReplyModel reply = new HelpReplyModel();
                reply.setRid(cur.getString(0));
                reply.setTopicid(cur.getString(1));
                reply.setParentid(cur.getString(2));
                reply.setAccount(cur.getString(3));
                reply.setName(cur.getString(4));
                reply.setAvatar(cur.getString(5));
                reply.setSex(cur.getString(6));
                reply.setPersonalized(cur.getString(7));
                reply.setUpdatetime(cur.getString(8));
                reply.setType(cur.getString(9));
                reply.setContent(cur.getString(10));
                reply.setTime(cur.getString(11));
                // Parent names are resolved after all inserts. A parent that arrives in the same
                // batch is therefore found. For example, if rids 5 and 7 arrive together and 7 has
                // parent 5, reply 7 gets "@" plus 5's name followed by ":".
                String parentId = cur.getString(2);
                if (parentId != null && !"".equals(parentId)) {
                    String sql = "select name from helpreply "
                               + "where rid = ?";
                    Cursor c = db.rawQuery(sql, new String[] { parentId });
                    if (c.moveToNext()) {
                        reply.setReplyWho("@" + c.getString(0) + ":");
                    }
                    if (c != null) {
                        c.close();
                    }
                }
                
                replyList.add(reply);
            }
            
            db.setTransactionSuccessful();
            
        } catch (Exception e) {
            // Returning null here means the transaction did not commit. The old replies and the
            // old backid are still in place.
            replyList = null;
        } finally {
            db.endTransaction();
            if (cur != null) {
                cur.close();
            }
            if (db != null) {
                db.close();
            }
        }
        
        return replyList;
    }
    
    /**
     * Like saveHelpReplies, but works on myhelptopic and myhelpreply, and stamps every inserted
     * reply with flag '1'. Failure rolls back and returns null.
     */
    public static List<HelpReplyModel> saveMyHelpReplies(JSONObject jsonObj) {
        
        SQLiteDatabase db = DawmApplication.getInstance().getDataManager().getWritableDatabase();
        db.beginTransaction();
        
        List<HelpReplyModel> replyList = new ArrayList<HelpReplyModel>();
        
        Cursor cur = null;
        
        try {
            
            String tid = jsonObj.optString("topicid");
            String backid = jsonObj.optString("backid");
            
            String sql1 = "update myhelptopic set "
                        + "backid = ? "
                        + "where tid = ?;";
            
            db.execSQL(sql1, new Object[] { backid, tid });
            
            String sql2 = "delete from myhelpreply where topicid = ? ";
            db.execSQL(sql2, new Object[] { tid });
            
            JSONArray array = jsonObj.getJSONArray("reply");
            int length = array.length();
            
            for (int i =0; i < length; i++) {
                JSONObject obj = array.getJSONObject(i);
                
                // flag is fixed to '1' in the SQL text, not bound. So only 12 bind values follow,
                // matching the 12 question marks.
                String sql = "insert into myhelpreply(rid, topicid, parentid, type, content, account, name, " +
                		"avatar, sex, personalized, updatetime, flag, time) " +
                        "values(?,?,?,?,?,?,?,?,?,?,?,'1',?)";
                db.execSQL(sql, new Object[] {
                        obj.optString("rid"),                 //0
                        obj.optString("topicid"),             //1
                        obj.optString("parentid"),            //2
                        obj.optString("type"),                //3
                        obj.optString("content"),             //4
                        obj.optString("account"),             //5
                        obj.optString("name"),                //6
                        obj.optString("avatar"),              //7
                        obj.optString("sex"),                 //8
                        obj.optString("personalized"),        //9
                        obj.optString("updatetime"),          //10
                        obj.optString("time")                 //11
                });
            }
            
            String replySql = "select rid, topicid, parentid, account, name, avatar, sex, personalized, " +     //0 - 7
                				"updatetime, type, content, time  " +                                                   //8 - 11
                			"from myhelpreply " +
                			"where topicid = ? " +
                			"order by rid desc ";
            
            cur = db.rawQuery(replySql, new String[] { tid });
            
            while (cur.moveToNext()) {
                HelpReplyModel reply = new HelpReplyModel();
                reply.setRid(cur.getString(0));
                reply.setTopicid(cur.getString(1));
                reply.setParentid(cur.getString(2));
                reply.setAccount(cur.getString(3));
                reply.setName(cur.getString(4));
                reply.setAvatar(cur.getString(5));
                reply.setSex(cur.getString(6));
                reply.setPersonalized(cur.getString(7));
                reply.setUpdatetime(cur.getString(8));
                reply.setType(cur.getString(9));
                reply.setContent(cur.getString(10));
                reply.setTime(cur.getString(11));
                String parentId = cur.getString(2);
                if (parentId != null && !"".equals(parentId)) {
                    String sql = "select name from myhelpreply "
                               + "where rid = ?";
                    Cursor c = db.rawQuery(sql, new String[] { parentId });
                    if (c.moveToNext()) {
                        reply.setReplyWho("@" + c.getString(0) + ":");
                    }
                    if (c != null) {
                        c.close();
                    }
                }
                replyList.add(reply);
            }
            
            db.setTransactionSuccessful();
            
        } catch (Exception e) {
            replyList = null;
        } finally {
            db.endTransaction();
            if (cur != null) {
                cur.close();
            }
            if (db != null) {
                db.close();
            }
        }
        
        return replyList;
    }
    
    /**
     * Does the same replacement as saveMyHelpReplies, but stores flag '0' on each inserted reply.
     * That is the only difference between the two methods.
     */
    public static List<HelpReplyModel> saveUnflaggedMyHelpReplies(JSONObject jsonObj) {
        
        SQLiteDatabase db = DawmApplication.getInstance().getDataManager().getWritableDatabase();
        db.beginTransaction();
        
        List<HelpReplyModel> replyList = new ArrayList<HelpReplyModel>();
        
        Cursor cur = null;
        
        try {
            
            String tid = jsonObj.optString("topicid");
            String backid = jsonObj.optString("backid");
            
            String sql1 = "update myhelptopic set "
                        + "backid = ? "
                        + "where tid = ?;";
            
            db.execSQL(sql1, new Object[] { backid, tid });
            
            String sql2 = "delete from myhelpreply where topicid = ? ";
            db.execSQL(sql2, new Object[] { tid });
            
            JSONArray array = jsonObj.getJSONArray("reply");
            int length = array.length();
            
            for (int i =0; i < length; i++) {
                JSONObject obj = array.getJSONObject(i);
                
                // The literal '0' is the only change from saveMyHelpReplies. Anything that filters
                // myhelpreply on flag sees these rows differently.
                String sql = "insert into myhelpreply(rid, topicid, parentid, type, content, account, name, " +
                        "avatar, sex, personalized, updatetime, flag, time) " +
                        "values(?,?,?,?,?,?,?,?,?,?,?,'0',?)";
                db.execSQL(sql, new Object[] {
                        obj.optString("rid"),                 //0
                        obj.optString("topicid"),             //1
                        obj.optString("parentid"),            //2
                        obj.optString("type"),                //3
                        obj.optString("content"),             //4
                        obj.optString("account"),             //5
                        obj.optString("name"),                //6
                        obj.optString("avatar"),              //7
                        obj.optString("sex"),                 //8
                        obj.optString("personalized"),        //9
                        obj.optString("updatetime"),          //10
                        obj.optString("time")                 //11
                });
            }
            
            String replySql = "select rid, topicid, parentid, account, name, avatar, sex, personalized, " +     //0 - 7
                    "updatetime, type, content, time  " +                                                   //8 - 11
                    "from myhelpreply " +
                    "where topicid = ? " +
                    "order by rid desc ";
            
            cur = db.rawQuery(replySql, new String[] { tid });
            
            while (cur.moveToNext()) {
                HelpReplyModel reply = new HelpReplyModel();
                reply.setRid(cur.getString(0));
                reply.setTopicid(cur.getString(1));
                reply.setParentid(cur.getString(2));
                reply.setAccount(cur.getString(3));
                reply.setName(cur.getString(4));
                reply.setAvatar(cur.getString(5));
                reply.setSex(cur.getString(6));
                reply.setPersonalized(cur.getString(7));
                reply.setUpdatetime(cur.getString(8));
                reply.setType(cur.getString(9));
                reply.setContent(cur.getString(10));
                reply.setTime(cur.getString(11));
                String parentId = cur.getString(2);
                if (parentId != null && !"".equals(parentId)) {
                    String sql = "select name from myhelpreply "
                            + "where rid = ?";
                    Cursor c = db.rawQuery(sql, new String[] { parentId });
                    if (c.moveToNext()) {
                        reply.setReplyWho("@" + c.getString(0) + ":");
                    }
                    if (c != null) {
                        c.close();
                    }
                }
                replyList.add(reply);
            }
            
            db.setTransactionSuccessful();
            
        } catch (Exception e) {
            replyList = null;
        } finally {
            db.endTransaction();
            if (cur != null) {
                cur.close();
            }
            if (db != null) {
                db.close();
            }
        }
        
        return replyList;
    }
    
    /**
     * Inserts one new reply into helpreply and returns the model built in memory, not a row read
     * back. The author profile comes from loginlist when an account is given, and otherwise from
     * fixed placeholder values. It returns null on any failure.
     */
    public static HelpReplyModel addHelpReply(JSONObject jsonObj) {
        
        SQLiteDatabase db = DawmApplication.getInstance().getDataManager().getWritableDatabase();
        db.beginTransaction();
        
        HelpReplyModel reply = null;
        
        try {
            
            String rid = jsonObj.optString("rid");
            String topicid = jsonObj.optString("topicid");
            String parentid = jsonObj.optString("parentid");
            String account = jsonObj.optString("account");
            String type = jsonObj.optString("type");
            String content = jsonObj.optString("content");
            String time = jsonObj.optString("time");
            
            reply = new HelpReplyModel();
            reply.setRid(rid);
            reply.setTopicid(topicid);
            reply.setParentid(parentid);
            reply.setType(type);
            reply.setContent(content);
            reply.setTime(time);
            
            // The parent lookup runs before the insert and reads only rows already in helpreply. A
            // reply to a parent that is not cached gets no "@name:" prefix.
            if (parentid != null && !"".equals(parentid)) {
                String sql = "select name from helpreply where rid = ?";
                Cursor c = db.rawQuery(sql, new String[] { parentid });
                if (c.moveToNext()) {
                    reply.setReplyWho("@" + c.getString(0) + ":");
                }
                if (c != null) {
                    c.close();
                }
            }
            
            String sql = "";
            Object[] bindArgs = null;
            
            // A blank or missing account, which optString gives as "", takes the else branch. The
            // row is then stored with an empty account and the placeholder profile.
            if (account != null && !account.trim().equals("")) {
                reply.setAccount(account);
                // This query has no where clause, so the first loginlist row supplies the profile
                // whatever account value was passed in. If loginlist is empty, the placeholder
                // branch is used while the given account is still kept.
                String sql0 = "select avatar, name, personalized, sex, time from loginlist";
                Cursor cur = db.rawQuery(sql0, null);
                if (cur.moveToNext()) {
                    reply.setAvatar(cur.getString(0));
                    reply.setName(cur.getString(1));
                    reply.setPersonalized(cur.getString(2));
                    reply.setSex(cur.getString(3));
                    reply.setUpdatetime(cur.getString(4));
                    
                    sql = "insert into helpreply(rid, topicid, parentid, " +
                                "type, content, account, " +
                                "name, avatar, sex, " +
                                "personalized, updatetime, time) " +
                            "values(?,?,?,?,?,?,?,?,?,?,?,?)";
                    // loginlist indexes are 0 avatar, 1 name, 2 personalized, 3 sex and 4 time.
                    // They are rearranged here into the insert order name, avatar, sex,
                    // personalized, updatetime. loginlist's time column is stored as the reply's
                    // updatetime.
                    bindArgs = new Object[] {
                            rid,                                  //0
                            topicid,                              //1
                            parentid,                             //2
                            type,                                 //3
                            content,                              //4
                            account,                              //5
                            String.valueOf(cur.getString(1)),     //6
                            String.valueOf(cur.getString(0)),     //7
                            String.valueOf(cur.getString(3)),     //8
                            String.valueOf(cur.getString(2)),     //9
                            String.valueOf(cur.getString(4)),     //10
                            time                                  //11
                    };
                    
                } else {
                    // Placeholder profile: the name 游客, avatar default.png, sex "0", and empty
                    // personalized and updatetime. The SQL literals below store the same values,
                    // so the returned model and the row agree.
                    reply.setAvatar("default.png");
                    reply.setName("游客");
                    reply.setPersonalized("");
                    reply.setSex("0");
                    reply.setUpdatetime("");
                    
                    sql = "insert into helpreply(rid, topicid, parentid, " +
                            "type, content, account, " +
                            "name, avatar, sex, " +
                            "personalized, updatetime, time) " +
                        "values(?,?,?,?,?,?,'游客','default.png','0','','',?)";
                    // Six values are literals in the SQL, so only seven are bound here, and
                    // account is kept. The count must match the question marks, or execSQL throws
                    // and the method returns null.
                    bindArgs = new Object[] { rid, topicid, parentid, type, content, account, time };
                }
            } else {
                reply.setAccount("");
                reply.setAvatar("default.png");
                reply.setName("游客");
                reply.setPersonalized("");
                reply.setSex("0");
                reply.setUpdatetime("");
                
                sql = "insert into helpreply(rid, topicid, parentid, " +
                            "type, content, account, " +
                            "name, avatar, sex, " +
                            "personalized, updatetime, time) " +
                        "values(?,?,?,?,?,'','游客','default.png','0','','',?)";
                // Here account is the literal '' in the SQL, so six values are bound.
                bindArgs = new Object[] { rid, topicid, parentid, type, content, time };
            }
                    
            // Exactly one insert per call. A duplicate rid either adds a second row or fails,
            // depending on table constraints this class does not define.
            db.execSQL(sql, bindArgs);
            
            db.setTransactionSuccessful();
            
        } catch (Exception e) {
            // The half-built model is dropped, so callers see null whenever the insert did not
            // commit.
            reply = null;
        } finally {
            db.endTransaction();
            if (db != null) {
                db.close();
            }
        }
        
        return reply;
    }
    
    /**
     * Like addHelpReply, but the parent lookup and the insert use myhelpreply. No flag column is
     * written, so the row gets whatever default the table defines.
     */
    public static HelpReplyModel addMyHelpReply(JSONObject jsonObj) {
        
        SQLiteDatabase db = DawmApplication.getInstance().getDataManager().getWritableDatabase();
        db.beginTransaction();
        
        HelpReplyModel reply = null;
        
        try {
            
            String rid = jsonObj.optString("rid");
            String topicid = jsonObj.optString("topicid");
            String parentid = jsonObj.optString("parentid");
            String account = jsonObj.optString("account");
            String type = jsonObj.optString("type");
            String content = jsonObj.optString("content");
            String time = jsonObj.optString("time");
            
            reply = new HelpReplyModel();
            reply.setRid(rid);
            reply.setTopicid(topicid);
            reply.setParentid(parentid);
            reply.setType(type);
            reply.setContent(content);
            reply.setTime(time);
            
            if (parentid != null && !"".equals(parentid)) {
                String sql = "select name from myhelpreply where rid = ?";
                Cursor c = db.rawQuery(sql, new String[] { parentid });
                if (c.moveToNext()) {
                    reply.setReplyWho("@" + c.getString(0) + ":");
                }
                if (c != null) {
                    c.close();
                }
            }
            
            String sql = "";
            Object[] bindArgs = null;
            
            if (account != null && !account.trim().equals("")) {
                reply.setAccount(account);
                String sql0 = "select avatar, name, personalized, sex, time from loginlist";
                Cursor cur = db.rawQuery(sql0, null);
                if (cur.moveToNext()) {
                    reply.setAvatar(cur.getString(0));
                    reply.setName(cur.getString(1));
                    reply.setPersonalized(cur.getString(2));
                    reply.setSex(cur.getString(3));
                    reply.setUpdatetime(cur.getString(4));
                    
                    // The insert column list leaves out flag, unlike saveMyHelpReplies and
                    // saveUnflaggedMyHelpReplies.
                    sql = "insert into myhelpreply(rid, topicid, parentid, " +
                            "type, content, account, " +
                            "name, avatar, sex, " +
                            "personalized, updatetime, time) " +
                            "values(?,?,?,?,?,?,?,?,?,?,?,?)";
                    bindArgs = new Object[] {
                            rid,                                  //0
                            topicid,                              //1
                            parentid,                             //2
                            type,                                 //3
                            content,                              //4
                            account,                              //5
                            String.valueOf(cur.getString(1)),     //6
                            String.valueOf(cur.getString(0)),     //7
                            String.valueOf(cur.getString(3)),     //8
                            String.valueOf(cur.getString(2)),     //9
                            String.valueOf(cur.getString(4)),     //10
                            time                                  //11
                    };
                    
                } else {
                    reply.setAvatar("default.png");
                    reply.setName("游客");
                    reply.setPersonalized("");
                    reply.setSex("0");
                    reply.setUpdatetime("");
                    
                    sql = "insert into myhelpreply(rid, topicid, parentid, " +
                            "type, content, account, " +
                            "name, avatar, sex, " +
                            "personalized, updatetime, time) " +
                            "values(?,?,?,?,?,?,'游客','default.png','0','','',?)";
                    bindArgs = new Object[] { rid, topicid, parentid, type, content, account, time };
                }
            } else {
                reply.setAccount("");
                reply.setAvatar("default.png");
                reply.setName("游客");
                reply.setPersonalized("");
                reply.setSex("0");
                reply.setUpdatetime("");
                
                sql = "insert into myhelpreply(rid, topicid, parentid, " +
                        "type, content, account, " +
                        "name, avatar, sex, " +
                        "personalized, updatetime, time) " +
                        "values(?,?,?,?,?,'','游客','default.png','0','','',?)";
                bindArgs = new Object[] { rid, topicid, parentid, type, content, time };
            }
            
            db.execSQL(sql, bindArgs);
            
            db.setTransactionSuccessful();
            
        } catch (Exception e) {
            reply = null;
        } finally {
            db.endTransaction();
            if (db != null) {
                db.close();
            }
        }
        
        return reply;
    }
    
    /**
     * Runs the same steps as addMyHelpReply: parent lookup in myhelpreply, a profile from the
     * first loginlist row or the placeholder, and one insert without flag. It returns the built
     * model, or null on failure.
     */
    public static HelpReplyModel addMyHelpReplyAlt(JSONObject jsonObj) {
        
        SQLiteDatabase db = DawmApplication.getInstance().getDataManager().getWritableDatabase();
        db.beginTransaction();
        
        HelpReplyModel reply = null;
        
        try {
            
            String rid = jsonObj.optString("rid");
            String topicid = jsonObj.optString("topicid");
            String parentid = jsonObj.optString("parentid");
            String account = jsonObj.optString("account");
            String type = jsonObj.optString("type");
            String content = jsonObj.optString("content");
            String time = jsonObj.optString("time");
            
            reply = new HelpReplyModel();
            reply.setRid(rid);
            reply.setTopicid(topicid);
            reply.setParentid(parentid);
            reply.setType(type);
            reply.setContent(content);
            reply.setTime(time);
            
            if (parentid != null && !"".equals(parentid)) {
                String sql = "select name from myhelpreply where rid = ?";
                Cursor c = db.rawQuery(sql, new String[] { parentid });
                if (c.moveToNext()) {
                    reply.setReplyWho("@" + c.getString(0) + ":");
                }
                if (c != null) {
                    c.close();
                }
            }
            
            String sql = "";
            Object[] bindArgs = null;
            
            if (account != null && !account.trim().equals("")) {
                reply.setAccount(account);
                String sql0 = "select avatar, name, personalized, sex, time from loginlist";
                Cursor cur = db.rawQuery(sql0, null);
                if (cur.moveToNext()) {
                    reply.setAvatar(cur.getString(0));
                    reply.setName(cur.getString(1));
                    reply.setPersonalized(cur.getString(2));
                    reply.setSex(cur.getString(3));
                    reply.setUpdatetime(cur.getString(4));
                    
                    sql = "insert into myhelpreply(rid, topicid, parentid, " +
                            "type, content, account, " +
                            "name, avatar, sex, " +
                            "personalized, updatetime, time) " +
                            "values(?,?,?,?,?,?,?,?,?,?,?,?)";
                    bindArgs = new Object[] {
                            rid,                                  //0
                            topicid,                              //1
                            parentid,                             //2
                            type,                                 //3
                            content,                              //4
                            account,                              //5
                            String.valueOf(cur.getString(1)),     //6
                            String.valueOf(cur.getString(0)),     //7
                            String.valueOf(cur.getString(3)),     //8
                            String.valueOf(cur.getString(2)),     //9
                            String.valueOf(cur.getString(4)),     //10
                            time                                  //11
                    };
                    
                } else {
                    reply.setAvatar("default.png");
                    reply.setName("游客");
                    reply.setPersonalized("");
                    reply.setSex("0");
                    reply.setUpdatetime("");
                    
                    sql = "insert into myhelpreply(rid, topicid, parentid, " +
                            "type, content, account, " +
                            "name, avatar, sex, " +
                            "personalized, updatetime, time) " +
                            "values(?,?,?,?,?,?,'游客','default.png','0','','',?)";
                    bindArgs = new Object[] { rid, topicid, parentid, type, content, account, time };
                }
            } else {
                reply.setAccount("");
                reply.setAvatar("default.png");
                reply.setName("游客");
                reply.setPersonalized("");
                reply.setSex("0");
                reply.setUpdatetime("");
                
                sql = "insert into myhelpreply(rid, topicid, parentid, " +
                        "type, content, account, " +
                        "name, avatar, sex, " +
                        "personalized, updatetime, time) " +
                        "values(?,?,?,?,?,'','游客','default.png','0','','',?)";
                bindArgs = new Object[] { rid, topicid, parentid, type, content, time };
            }
            
            db.execSQL(sql, bindArgs);
            
            db.setTransactionSuccessful();
            
        } catch (Exception e) {
            reply = null;
        } finally {
            db.endTransaction();
            if (db != null) {
                db.close();
            }
        }
        
        return reply;
    }
    
    /**
     * Deletes one reply and its direct replies from helpreply, then returns the topic's remaining
     * replies with parent names resolved. It returns null on failure, in which case nothing is
     * deleted. The topic's backid is not touched, even if it pointed to the deleted reply.
     */
    public static List<HelpReplyModel> removeHelpReply(JSONObject jsonObj) {
        
        List<HelpReplyModel> replyList = new ArrayList<HelpReplyModel>();
        
        SQLiteDatabase db = DawmApplication.getInstance().getDataManager().getWritableDatabase();
        db.beginTransaction();
        
        try {
            
            // This method reads the keys "tid" and "rid", not "topicid" as the save methods do.
            String tid = jsonObj.optString("tid");
            String rid = jsonObj.optString("rid");
            
            // The bind order rid, tid, tid, rid fills the two conditions. Only one level of
            // children goes. For example, with 5, its child 7 (parent 5) and 7's child 9 (parent
            // 7), removing 5 deletes 5 and 7 but keeps 9. Reply 9 then gets no replyWho, because
            // its parent is gone.
            String sql1 = "delete from helpreply "
                        + "where (rid = ? and topicid = ?) "
                        + "or (topicid = ? and parentid = ?) ";
            
            db.execSQL(sql1, new Object[] { rid, tid, tid, rid });
            
            String replySql = "select rid, topicid, parentid, account, name, avatar, sex, personalized, " +     //0 - 7
                    "updatetime, type, content, time  " +                                                   //8 - 11
                    "from helpreply " +
                    "where topicid = ? " +
                    "order by rid desc ";
            
            Cursor cur = null;
            
            // The read-back happens before the commit, inside the same transaction, so it already
            // reflects the delete.
            cur = db.rawQuery(replySql, new String[] { tid });
            
            while (cur.moveToNext()) {
                HelpReplyModel reply = new HelpReplyModel();
                reply.setRid(cur.getString(0));
                reply.setTopicid(cur.getString(1));
                String parentId = cur.getString(2);
                reply.setParentid(parentId);
                if (parentId != null && !"".equals(parentId)) {
                    String sql = "select name from helpreply "
                            + "where rid = ?";
                    Cursor c = db.rawQuery(sql, new String[] { parentId });
                    if (c.moveToNext()) {
                        reply.setReplyWho("@" + c.getString(0) + ":");
                    }
                    if (c != null) {
                        c.close();
                    }
                }
                reply.setAccount(cur.getString(3));
                reply.setName(cur.getString(4));
                reply.setAvatar(cur.getString(5));
                reply.setSex(cur.getString(6));
                reply.setPersonalized(cur.getString(7));
                reply.setUpdatetime(cur.getString(8));
                reply.setType(cur.getString(9));
                reply.setContent(cur.getString(10));
                reply.setTime(cur.getString(11));
                replyList.add(reply);
            }
            
            if (cur != null) {
                cur.close();
            }
            
            db.setTransactionSuccessful();
            
        } catch (Exception e) {
            replyList = null;
        } finally {
            db.endTransaction();
            if (db != null) {
                db.close();
            }
        }
        
        return replyList;
    }
    
    /**
     * Like removeHelpReply, but works on myhelpreply: it deletes the reply and its direct children
     * within the topic, then reads the rest back. myhelptopic's backid is left unchanged.
     */
    public static List<HelpReplyModel> removeMyHelpReply(JSONObject jsonObj) {
        
        List<HelpReplyModel> replyList = new ArrayList<HelpReplyModel>();
        
        SQLiteDatabase db = DawmApplication.getInstance().getDataManager().getWritableDatabase();
        db.beginTransaction();
        
        try {
            
            String tid = jsonObj.optString("tid");
            String rid = jsonObj.optString("rid");
            
            String sql1 = "delete from myhelpreply "
                        + "where (rid = ? and topicid = ?) "
                        + "or (topicid = ? and parentid = ?) ";
            
            db.execSQL(sql1, new Object[] { rid, tid, tid, rid });
            
            String replySql = "select rid, topicid, parentid, account, name, avatar, sex, personalized, " +     //0 - 7
                    "updatetime, type, content, time  " +                                                   //8 - 11
                    "from myhelpreply " +
                    "where topicid = ? " +
                    "order by rid desc ";
            
            Cursor cur = null;
            
            cur = db.rawQuery(replySql, new String[] { tid });
            
            while (cur.moveToNext()) {
                HelpReplyModel reply = new HelpReplyModel();
                reply.setRid(cur.getString(0));
                reply.setTopicid(cur.getString(1));
                String parentId = cur.getString(2);
                reply.setParentid(parentId);
                if (parentId != null && !"".equals(parentId)) {
                    String sql = "select name from myhelpreply "
                            + "where rid = ?";
                    Cursor c = db.rawQuery(sql, new String[] { parentId });
                    if (c.moveToNext()) {
                        reply.setReplyWho("@" + c.getString(0) + ":");
                    }
                    if (c != null) {
                        c.close();
                    }
                }
                reply.setAccount(cur.getString(3));
                reply.setName(cur.getString(4));
                reply.setAvatar(cur.getString(5));
                reply.setSex(cur.getString(6));
                reply.setPersonalized(cur.getString(7));
                reply.setUpdatetime(cur.getString(8));
                reply.setType(cur.getString(9));
                reply.setContent(cur.getString(10));
                reply.setTime(cur.getString(11));
                replyList.add(reply);
            }
            
            if (cur != null) {
                cur.close();
            }
            
            db.setTransactionSuccessful();
            
        } catch (Exception e) {
            replyList = null;
        } finally {
            db.endTransaction();
            if (db != null) {
                db.close();
            }
        }
        
        return replyList;
    }
    
    /**
     * Runs the same steps as removeMyHelpReply on myhelpreply: delete the reply and its direct
     * children, then return the topic's remaining replies, or null on failure.
     */
    public static List<HelpReplyModel> removeMyHelpReplyAlt(JSONObject jsonObj) {
        
        List<HelpReplyModel> replyList = new ArrayList<HelpReplyModel>();
        
        SQLiteDatabase db = DawmApplication.getInstance().getDataManager().getWritableDatabase();
        db.beginTransaction();
        
        try {
            
            String tid = jsonObj.optString("tid");
            String rid = jsonObj.optString("rid");
            
            String sql1 = "delete from myhelpreply "
                    + "where (rid = ? and topicid = ?) "
                    + "or (topicid = ? and parentid = ?) ";
            
            db.execSQL(sql1, new Object[] { rid, tid, tid, rid });
            
            String replySql = "select rid, topicid, parentid, account, name, avatar, sex, personalized, " +     //0 - 7
                    "updatetime, type, content, time  " +                                                   //8 - 11
                    "from myhelpreply " +
                    "where topicid = ? " +
                    "order by rid desc ";
            
            Cursor cur = null;
            
            cur = db.rawQuery(replySql, new String[] { tid });
            
            while (cur.moveToNext()) {
                HelpReplyModel reply = new HelpReplyModel();
                reply.setRid(cur.getString(0));
                reply.setTopicid(cur.getString(1));
                String parentId = cur.getString(2);
                reply.setParentid(parentId);
                if (parentId != null && !"".equals(parentId)) {
                    String sql = "select name from myhelpreply "
                            + "where rid = ?";
                    Cursor c = db.rawQuery(sql, new String[] { parentId });
                    if (c.moveToNext()) {
                        reply.setReplyWho("@" + c.getString(0) + ":");
                    }
                    if (c != null) {
                        c.close();
                    }
                }
                reply.setAccount(cur.getString(3));
                reply.setName(cur.getString(4));
                reply.setAvatar(cur.getString(5));
                reply.setSex(cur.getString(6));
                reply.setPersonalized(cur.getString(7));
                reply.setUpdatetime(cur.getString(8));
                reply.setType(cur.getString(9));
                reply.setContent(cur.getString(10));
                reply.setTime(cur.getString(11));
                replyList.add(reply);
            }
            
            if (cur != null) {
                cur.close();
            }
            
            db.setTransactionSuccessful();
            
        } catch (Exception e) {
            replyList = null;
        } finally {
            db.endTransaction();
            if (db != null) {
                db.close();
            }
        }
        
        return replyList;
    }
    
    /**
     * Reads at most 15 myhelptopic rows whose account equals the argument, ordered by tid
     * descending. Each model is rebuilt the same way loadHelpTopics does it. A null account
     * becomes the text "null" through String.valueOf.
     */
    public static List<HelpTopicModel> loadMyHelpTopics(String account) {
        
        SQLiteDatabase db = DawmApplication.getInstance().getDataManager().getReadableDatabase();
        
        List<HelpTopicModel> helps = new ArrayList<HelpTopicModel>();
        
        // The select order and the indexes are the same as in loadHelpTopics (3 is avatar, 4 is
        // sex, 15 is reply). Only the table and the account filter differ.
        String sql = "select tid, account, name, avatar, sex, personalized, " +               //0 - 5
                    "updatetime, type, content, picture, voice, backid, " +                    //6 - 11
                    "urgencydegree, answer, district, reply, time  " +                         //12 - 16
                "from myhelptopic " +
                "where account = ? " +
                "order by tid desc limit 0, 15";
        
        Cursor cur = null;
        
        try {
            
            cur = db.rawQuery(sql, new String[] { String.valueOf(account) });
            
            while (cur.moveToNext()) {
                HelpTopicModel item = new HelpTopicModel();
                item.setTid(cur.getString(0));
                item.setAccount(cur.getString(1));
                item.setName(cur.getString(2));
                item.setAvatar(cur.getString(3));
                item.setSex(cur.getString(4));
                item.setPersonalized(cur.getString(5));
                item.setUpdatetime(cur.getString(6));
                item.setType(cur.getString(7));
                item.setContent(cur.getString(8));
                
                String picture = cur.getString(9);
                if (picture != null && !picture.trim().equals("")) {
                    List<String> pictureUrls = new ArrayList<String>();
                    String[] pictureStrs = picture.split(",");
                    for (String url : pictureStrs) {
                        pictureUrls.add(url);
                    }
                    item.setPictureUrls(pictureUrls);
                } else {
                    item.setPictureUrls(null);
                }
                
                item.setVoice(cur.getString(10));
                
                String backid = cur.getString(11);
                item.setBackid(backid);
                if (backid != null && !backid.trim().equals("")) {
                    item.setSolve(true);
                } else {
                    item.setSolve(false);
                }
                
                item.setUrgencydegree(cur.getString(12));
                
                String answer = cur.getString(13);
                if (answer != null && !answer.trim().equals("")) {
                    answer = answer + "人回答";
                } else {
                    answer = "0人回答";
                }
                item.setAnswer(answer);
                
                item.setDistrict(cur.getString(14));
                
                // The reply column is parsed as JSON on each load. Invalid text, or an element
                // that is not an object, sends the whole call to the catch, and the method returns
                // null.
                String reply = cur.getString(15);
                if (reply != null && !reply.trim().equals("")) {
                    List<HelpReplyModel> replyList = new ArrayList<HelpReplyModel>();
                    JSONArray jsonArray = new JSONArray(reply);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject obj = jsonArray.optJSONObject(i);
                        HelpReplyModel rItem = new HelpReplyModel();
                        rItem.setRid(obj.optString("rid"));
                        rItem.setTopicid(obj.optString("topicid"));
                        rItem.setParentid(obj.optString("parentid"));
                        rItem.setType(obj.optString("type"));
                        rItem.setContent(obj.optString("content"));
                        rItem.setAccount(obj.optString("account"));
                        rItem.setName(obj.optString("name"));
                        rItem.setReplyWho(obj.optString("replyWho"));
                        replyList.add(rItem);
                    }
                    item.setReplyList(replyList);
                }
                
                item.setTime(cur.getString(16));
                helps.add(item);
            }
            
        } catch (Exception e) {
            e.toString();
            helps = null;
        } finally {
            if (cur != null) {
                cur.close();
            }
            if (db != null) {
                db.close();
            }
        }
        
        return helps;
    }
    
    /**
     * The mirror of loadMyHelpTopics: up to 15 myhelptopic rows owned by any other account. Under
     * SQL rules, "account != ?" is not true when account is NULL, so rows with a NULL account are
     * never returned. The save methods here store "" rather than NULL.
     */
    public static List<HelpTopicModel> loadOthersHelpTopics(String account) {
        
        SQLiteDatabase db = DawmApplication.getInstance().getDataManager().getReadableDatabase();
        
        List<HelpTopicModel> helps = new ArrayList<HelpTopicModel>();
        
        String sql = "select tid, account, name, avatar, sex, personalized, " +               //0 - 5
                    "updatetime, type, content, picture, voice, backid, " +                    //6 - 11
                    "urgencydegree, answer, district, reply, time  " +                         //12 - 16
                "from myhelptopic " +
                "where account != ? " +
                "order by tid desc limit 0, 15";
        
        Cursor cur = null;
        
        try {
            
            cur = db.rawQuery(sql, new String[] { String.valueOf(account) });
            
            while (cur.moveToNext()) {
                HelpTopicModel item = new HelpTopicModel();
                item.setTid(cur.getString(0));
                item.setAccount(cur.getString(1));
                item.setName(cur.getString(2));
                item.setAvatar(cur.getString(3));
                item.setSex(cur.getString(4));
                item.setPersonalized(cur.getString(5));
                item.setUpdatetime(cur.getString(6));
                item.setType(cur.getString(7));
                item.setContent(cur.getString(8));
                
                String picture = cur.getString(9);
                if (picture != null && !picture.trim().equals("")) {
                    List<String> pictureUrls = new ArrayList<String>();
                    String[] pictureStrs = picture.split(",");
                    for (String url : pictureStrs) {
                        pictureUrls.add(url);
                    }
                    item.setPictureUrls(pictureUrls);
                } else {
                    item.setPictureUrls(null);
                }
                
                item.setVoice(cur.getString(10));
                
                String backid = cur.getString(11);
                item.setBackid(backid);
                if (backid != null && !backid.trim().equals("")) {
                    item.setSolve(true);
                } else {
                    item.setSolve(false);
                }
                
                item.setUrgencydegree(cur.getString(12));
                
                String answer = cur.getString(13);
                if (answer != null && !answer.trim().equals("")) {
                    answer = answer + "人回答";
                } else {
                    answer = "0人回答";
                }
                item.setAnswer(answer);
                
                item.setDistrict(cur.getString(14));
                
                String reply = cur.getString(15);
                if (reply != null && !reply.trim().equals("")) {
                    List<HelpReplyModel> replyList = new ArrayList<HelpReplyModel>();
                    JSONArray jsonArray = new JSONArray(reply);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject obj = jsonArray.optJSONObject(i);
                        HelpReplyModel rItem = new HelpReplyModel();
                        rItem.setRid(obj.optString("rid"));
                        rItem.setTopicid(obj.optString("topicid"));
                        rItem.setParentid(obj.optString("parentid"));
                        rItem.setType(obj.optString("type"));
                        rItem.setContent(obj.optString("content"));
                        rItem.setAccount(obj.optString("account"));
                        rItem.setName(obj.optString("name"));
                        rItem.setReplyWho(obj.optString("replyWho"));
                        replyList.add(rItem);
                    }
                    item.setReplyList(replyList);
                }
                
                item.setTime(cur.getString(16));
                helps.add(item);
            }
            
        } catch (Exception e) {
            e.toString();
            helps = null;
        } finally {
            if (cur != null) {
                cur.close();
            }
            if (db != null) {
                db.close();
            }
        }
        
        return helps;
    }
    
    /**
     * Replace mode for one account: only that account's rows are deleted before inserting. Other
     * accounts' cached topics in myhelptopic stay.
     */
    public static List<HelpTopicModel> saveMyHelpTopics(JSONObject jsonObj, String account) {
        return saveMyHelpTopics(jsonObj, account, true);
    }
    
    /** Adds the topics in jsonObj's "topic" array to myhelptopic, keeping the stored ones (load more). */
    public static List<HelpTopicModel> addMyHelpTopics(JSONObject jsonObj) {
        return saveMyHelpTopics(jsonObj, null, false);
    }
    
    /**
     * Shared body for the per-account save and add. Each inserted row's account comes from the
     * topic JSON, not from the parameter. The parameter only chooses what to delete. A topic with
     * a different account is stored, but loadMyHelpTopics(account) will not return it, while
     * loadOthersHelpTopics will.
     */
    private static List<HelpTopicModel> saveMyHelpTopics(JSONObject jsonObj, String account, boolean replace) {
        
        SQLiteDatabase db = null;
        
        List<HelpTopicModel> helps = new ArrayList<HelpTopicModel>();
        
        try {
            
            db = DawmApplication.getInstance().getDataManager().getWritableDatabase();
            db.beginTransaction();
            
            // This runs only in replace mode. In add mode account is null and not used, so calling
            // it with replace true and a null account would delete rows whose account is the text
            // "null".
            String sql1 = "delete from myhelptopic where account = ? ";
            if (replace) {
                db.execSQL(sql1, new Object[] { String.valueOf(account) });
            }
            
            // getJSONArray throws when "topic" is missing. The catch then returns an empty list,
            // and the rollback keeps the old rows, the same outcome as the optJSONArray path in
            // saveHelpTopics.
            JSONArray array = jsonObj.getJSONArray("topic");
            int length = array.length();
            
            for (int i = 0; i < length; i++) {
            
                JSONObject obj = array.getJSONObject(i);
                
                // Same 17-column insert as for helptopic. The bind order below has sex before
                // avatar, which differs from the loaders' select order.
                String sql = "insert into myhelptopic(tid, account, name, sex, avatar, personalized, " +
                            "updatetime, type, content, picture, voice, backid, urgencydegree, answer, " +
                            "district, reply, time) " +
                        "values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
                db.execSQL(sql, new Object[] {
                        obj.optString("tid"),              //0
                        obj.optString("account"),          //1
                        obj.optString("name"),             //2
                        obj.optString("sex"),              //3
                        obj.optString("avatar"),           //4
                        obj.optString("personalized"),     //5
                        obj.optString("updatetime"),       //6
                        obj.optString("type"),             //7
                        obj.optString("content"),          //8
                        obj.optString("picture"),          //9
                        obj.optString("voice"),            //10
                        obj.optString("backid"),           //11
                        obj.optString("urgencydegree"),    //12
                        obj.optString("answer"),           //13
                        obj.optString("district"),         //14
                        obj.optString("reply"),            //15
                        obj.optString("time")              //16
                });
                
                HelpTopicModel item = new HelpTopicModel();
                item.setTid(obj.optString("tid"));
                item.setAccount(obj.optString("account"));
                item.setName(obj.optString("name"));
                item.setAvatar(obj.optString("avatar"));
                item.setSex(obj.optString("sex"));
                item.setPersonalized(obj.optString("personalized"));
                item.setUpdatetime(obj.optString("updatetime"));
                item.setType(obj.optString("type"));
                item.setContent(obj.optString("content"));
                
                String picture = obj.optString("picture");
                if (picture != null && !picture.trim().equals("")) {
                    List<String> pictureUrls = new ArrayList<String>();
                    String[] pictureStrs = picture.split(",");
                    for (String url : pictureStrs) {
                        pictureUrls.add(url);
                    }
                    item.setPictureUrls(pictureUrls);
                } else {
                    item.setPictureUrls(null);
                }
                
                item.setVoice(obj.optString("voice"));
                
                String backid = obj.optString("backid");
                item.setBackid(backid);
                if (backid != null && !backid.trim().equals("")) {
                    item.setSolve(true);
                } else {
                    item.setSolve(false);
                }
                
                item.setUrgencydegree(obj.optString("urgencydegree"));
                
                String answer = obj.optString("answer");
                if (answer != null && !answer.trim().equals("")) {
                    answer = answer + "人回答";
                } else {
                    answer = "0人回答";
                }
                item.setAnswer(answer);
                
                item.setDistrict(obj.optString("district"));
                
                String reply = obj.optString("reply");
                if (reply != null && !reply.trim().equals("")) {
                    List<HelpReplyModel> replyList = new ArrayList<HelpReplyModel>();
                    JSONArray replyArr = new JSONArray(reply);
                    for (int j = 0; j < replyArr.length(); j++) {
                        JSONObject rObj = replyArr.optJSONObject(j);
                        HelpReplyModel rItem = new HelpReplyModel();
                        rItem.setRid(rObj.optString("rid"));
                        rItem.setTopicid(rObj.optString("topicid"));
                        rItem.setParentid(rObj.optString("parentid"));
                        rItem.setType(rObj.optString("type"));
                        rItem.setContent(rObj.optString("content"));
                        rItem.setAccount(rObj.optString("account"));
                        rItem.setName(rObj.optString("name"));
                        rItem.setReplyWho(rObj.optString("replyWho"));
                        replyList.add(rItem);
                    }
                    item.setReplyList(replyList);
                }
                
                item.setTime(obj.optString("time"));
                helps.add(item);
            }
            
            db.setTransactionSuccessful();
            
        } catch (Exception e) {
            // An empty list here means either that nothing was received or that the save was
            // rolled back. Both look the same to the caller.
            helps = new ArrayList<HelpTopicModel>();
        } finally {
            db.endTransaction();
            if (db != null) {
                db.close();
            }
        }
        
        return helps;
    }
    
    /**
     * Replaces every cached myhelptopic row not owned by account with the topics in the "topic"
     * array, in one transaction. The given account's own rows are kept. If "topic" is missing,
     * optJSONArray gives null, length() throws, and the rollback keeps the old rows. The method
     * then returns an empty list.
     */
    public static List<HelpTopicModel> replaceOtherMyHelpTopics(JSONObject jsonObj, String account) {
        
        SQLiteDatabase db = null;
        
        List<HelpTopicModel> helps = new ArrayList<HelpTopicModel>();
        
        try {
            
            db = DawmApplication.getInstance().getDataManager().getWritableDatabase();
            db.beginTransaction();
            
            // Only rows owned by others are deleted. Any incoming topic whose account equals the
            // argument is inserted next to that account's existing rows.
            String sql1 = "delete from myhelptopic where account != ? ";
            db.execSQL(sql1, new Object[] { String.valueOf(account) });
            
            // optJSONArray returns null instead of throwing. The failure therefore surfaces one
            // line later as a NullPointerException, which the catch handles the same way.
            JSONArray array = jsonObj.optJSONArray("topic");
            int length = array.length();
            
            for (int i = 0; i < length; i++) {
            
                JSONObject obj = array.getJSONObject(i);
                
                String sql = "insert into myhelptopic(tid, account, name, sex, avatar, personalized, " +
                            "updatetime, type, content, picture, voice, backid, urgencydegree, answer, " +
                            "district, reply, time) " +
                        "values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
                db.execSQL(sql, new Object[] {
                        obj.optString("tid"),              //0
                        obj.optString("account"),          //1
                        obj.optString("name"),             //2
                        obj.optString("sex"),              //3
                        obj.optString("avatar"),           //4
                        obj.optString("personalized"),     //5
                        obj.optString("updatetime"),       //6
                        obj.optString("type"),             //7
                        obj.optString("content"),          //8
                        obj.optString("picture"),          //9
                        obj.optString("voice"),            //10
                        obj.optString("backid"),           //11
                        obj.optString("urgencydegree"),    //12
                        obj.optString("answer"),           //13
                        obj.optString("district"),         //14
                        obj.optString("reply"),            //15
                        obj.optString("time")              //16
                });
                
                HelpTopicModel item = new HelpTopicModel();
                item.setTid(obj.optString("tid"));
                item.setAccount(obj.optString("account"));
                item.setName(obj.optString("name"));
                item.setAvatar(obj.optString("avatar"));
                item.setSex(obj.optString("sex"));
                item.setPersonalized(obj.optString("personalized"));
                item.setUpdatetime(obj.optString("updatetime"));
                item.setType(obj.optString("type"));
                item.setContent(obj.optString("content"));
                
                String picture = obj.optString("picture");
                if (picture != null && !picture.trim().equals("")) {
                    List<String> pictureUrls = new ArrayList<String>();
                    String[] pictureStrs = picture.split(",");
                    for (String url : pictureStrs) {
                        pictureUrls.add(url);
                    }
                    item.setPictureUrls(pictureUrls);
                } else {
                    item.setPictureUrls(null);
                }
                
                item.setVoice(obj.optString("voice"));
                
                String backid = obj.optString("backid");
                item.setBackid(backid);
                if (backid != null && !backid.trim().equals("")) {
                    item.setSolve(true);
                } else {
                    item.setSolve(false);
                }
                
                item.setUrgencydegree(obj.optString("urgencydegree"));
                
                String answer = obj.optString("answer");
                if (answer != null && !answer.trim().equals("")) {
                    answer = answer + "人回答";
                } else {
                    answer = "0人回答";
                }
                item.setAnswer(answer);
                
                item.setDistrict(obj.optString("district"));
                
                String reply = obj.optString("reply");
                if (reply != null && !reply.trim().equals("")) {
                    List<HelpReplyModel> replyList = new ArrayList<HelpReplyModel>();
                    JSONArray replyArr = new JSONArray(reply);
                    for (int j = 0; j < replyArr.length(); j++) {
                        JSONObject rObj = replyArr.optJSONObject(j);
                        HelpReplyModel rItem = new HelpReplyModel();
                        rItem.setRid(rObj.optString("rid"));
                        rItem.setTopicid(rObj.optString("topicid"));
                        rItem.setParentid(rObj.optString("parentid"));
                        rItem.setType(rObj.optString("type"));
                        rItem.setContent(rObj.optString("content"));
                        rItem.setAccount(rObj.optString("account"));
                        rItem.setName(rObj.optString("name"));
                        rItem.setReplyWho(rObj.optString("replyWho"));
                        replyList.add(rItem);
                    }
                    item.setReplyList(replyList);
                }
                
                item.setTime(obj.optString("time"));
                helps.add(item);
            }
            
            db.setTransactionSuccessful();
            
        } catch (Exception e) {
            helps = new ArrayList<HelpTopicModel>();
        } finally {
            db.endTransaction();
            if (db != null) {
                db.close();
            }
        }
        
        return helps;
    }
    
    /**
     * Looks up one myhelptopic row by tid, with no account filter, so it finds topics saved by
     * either per-account method. Like loadHelpTopic, it does not select reply, so index 15 is time
     * and no reply list is set. It returns null when no row matches or on error.
     */
    public static HelpTopicModel loadMyHelpTopic(String tid) {
        
        SQLiteDatabase db = DawmApplication.getInstance().getDataManager().getReadableDatabase();
        
        HelpTopicModel topic = null;
        String sql = "select tid, account, name, avatar, sex, personalized, " +                  //0 - 5
                    "updatetime, type, content, picture, voice, backid, " +                         //6 - 11
                    "urgencydegree, answer, district, time  " +                                     //12 - 15
                "from myhelptopic " +
                "where tid = ? ";
        
        Cursor cur = null;
        
        try {
            cur = db.rawQuery(sql, new String[] { String.valueOf(tid) });
            if (cur.moveToNext()) {
                topic = new HelpTopicModel();
                topic.setTid(cur.getString(0));
                topic.setAccount(cur.getString(1));
                topic.setName(cur.getString(2));
                topic.setAvatar(cur.getString(3));
                topic.setSex(cur.getString(4));
                topic.setPersonalized(cur.getString(5));
                topic.setUpdatetime(cur.getString(6));
                topic.setType(cur.getString(7));
                topic.setContent(cur.getString(8));
                
                String picture = cur.getString(9);
                if (picture != null && !picture.trim().equals("")) {
                    List<String> pictureUrls = new ArrayList<String>();
                    String[] pictureStrs = picture.split(",");
                    for (String url : pictureStrs) {
                        pictureUrls.add(url);
                    }
                    topic.setPictureUrls(pictureUrls);
                } else {
                    topic.setPictureUrls(null);
                }
                
                topic.setVoice(cur.getString(10));
                
                String backid = cur.getString(11);
                topic.setBackid(backid);
                if (backid != null && !backid.trim().equals("")) {
                    topic.setSolve(true);
                } else {
                    topic.setSolve(false);
                }
                
                topic.setUrgencydegree(cur.getString(12));
                
                String answer = cur.getString(13);
                if (answer != null && !answer.trim().equals("")) {
                    answer = answer + "人回答";
                } else {
                    answer = "0人回答";
                }
                topic.setAnswer(answer);
                
                topic.setDistrict(cur.getString(14));
                
                topic.setTime(cur.getString(15));
            }
        } catch (Exception e) {
            e.toString();
            topic = null;
        } finally {
            if (cur != null) {
                cur.close();
            }
            if (db != null) {
                db.close();
            }
        }
        
        return topic;
    }
    
    // Marks the given reply as the topic's accepted answer and reloads the topic's replies.
    public static List<HelpReplyModel> updateMyTopicBackid(JSONObject jsonObj) {
        
        // Writes the chosen reply's rid into the topic's backid, then returns the topic's replies
        // from myhelpreply with parent names resolved. The reply rows themselves are not changed.
        // On failure the update is rolled back and null is returned.
        SQLiteDatabase db = DawmApplication.getInstance().getDataManager().getWritableDatabase();
        db.beginTransaction();
        
        List<HelpReplyModel> replyList = new ArrayList<HelpReplyModel>();
        
        try {
            
            // Reads "tid" and "rid" from the object. A missing "rid" gives "", which clears
            // backid, so loaders then report the topic as not solved.
            String tid = jsonObj.optString("tid");
            
            String sql1 = "update myhelptopic set "
                        + "backid = ? "
                        + "where tid = ? ";
            
            // After this update commits, loadMyHelpTopic sees a non-blank backid and sets solve to
            // true. loadMyHelpTopics and loadOthersHelpTopics do the same.
            db.execSQL(sql1, new Object[] { jsonObj.optString("rid"), tid });
            
            String replySql = "select rid, topicid, parentid, account, name, avatar, sex, personalized, " +     //0 - 7
                    "updatetime, type, content, time  " +                                                   //8 - 11
                    "from myhelpreply " +
                    "where topicid = ? " +
                    "order by rid desc ";
            
            Cursor cur = null;
            
            // The read-back runs in the same transaction, after the update. The list it returns is
            // the topic's current replies, newest rid first.
            cur = db.rawQuery(replySql, new String[] { tid });
            
            while (cur.moveToNext()) {
                HelpReplyModel reply = new HelpReplyModel();
                reply.setRid(cur.getString(0));
                reply.setTopicid(cur.getString(1));
                String parentId = cur.getString(2);
                reply.setParentid(parentId);
                if (parentId != null && !"".equals(parentId)) {
                    String sql = "select name from myhelpreply "
                            + "where rid = ?";
                    Cursor c = db.rawQuery(sql, new String[] { parentId });
                    if (c.moveToNext()) {
                        reply.setReplyWho("@" + c.getString(0) + ":");
                    }
                    if (c != null) {
                        c.close();
                    }
                }
                reply.setAccount(cur.getString(3));
                reply.setName(cur.getString(4));
                reply.setAvatar(cur.getString(5));
                reply.setSex(cur.getString(6));
                reply.setPersonalized(cur.getString(7));
                reply.setUpdatetime(cur.getString(8));
                reply.setType(cur.getString(9));
                reply.setContent(cur.getString(10));
                reply.setTime(cur.getString(11));
                replyList.add(reply);
            }
            
            if (cur != null) {
                cur.close();
            }
            
            db.setTransactionSuccessful();
            
        } catch (Exception e) {
            replyList = null;
        } finally {
            db.endTransaction();
            if (db != null) {
                db.close();
            }
        }
        
        return replyList;
    }
    
    /**
     * Replaces one topic and all its replies in myhelptopic and myhelpreply from a {"topic":
     * {...}, "reply": [...]} object. It returns true only if every delete and insert succeeded and
     * the transaction committed. Otherwise it returns false and nothing changes.
     */
    public static boolean saveMyHelpTopicWithReplies(JSONObject jsonObj) {
        
        SQLiteDatabase db = DawmApplication.getInstance().getDataManager().getWritableDatabase();
        db.beginTransaction();
        
        boolean saved = false;
        
        try {
            
            // getJSONObject throws when "topic" is missing, so false is returned before any delete
            // runs.
            JSONObject topic = jsonObj.getJSONObject("topic");
            String tid = topic.optString("tid");
            
            // Both deletes key on the same tid, so any duplicate rows for this topic and every
            // cached reply are removed before the fresh copy is written.
            db.execSQL("delete from myhelptopic where tid = ?; ", new Object[] { tid });
            db.execSQL("delete from myhelpreply where topicid = ?; ", new Object[] { tid });
            
            // This insert has 16 columns and leaves out reply. The new row's reply column keeps
            // the table default, so list loaders only build a preview reply list if that default
            // is non-blank.
            String topicSql = "insert into myhelptopic(tid, account, name, sex, avatar, personalized, " +
                        "updatetime, type, content, picture, voice, backid, urgencydegree, answer, " +
                        "district, time) " +
                    "values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            db.execSQL(topicSql, new Object[] {
                    tid,                                  //0
                    topic.optString("account"),           //1
                    topic.optString("name"),              //2
                    topic.optString("sex"),               //3
                    topic.optString("avatar"),            //4
                    topic.optString("personalized"),      //5
                    topic.optString("updatetime"),        //6
                    topic.optString("type"),              //7
                    topic.optString("content"),           //8
                    topic.optString("picture"),           //9
                    topic.optString("voice"),             //10
                    topic.optString("backid"),            //11
                    topic.optString("urgencydegree"),     //12
                    topic.optString("answer"),            //13
                    topic.optString("district"),          //14
                    topic.optString("time")               //15
            });
            
            // getJSONArray throws if "reply" is absent. The rollback then also restores the two
            // deletes and the topic insert above, so the topic is never left stored without its
            // replies.
            JSONArray array = jsonObj.getJSONArray("reply");
            int length = array.length();
            
            for (int i = 0; i < length; i++) {
                JSONObject obj = array.getJSONObject(i);
                
                String sql = "insert into myhelpreply(rid, topicid, parentid, type, content, account, name, " +
                            "avatar, sex, personalized, updatetime, time) " +
                        "values(?,?,?,?,?,?,?,?,?,?,?,?)";
                // Each reply keeps its own "topicid" from the JSON. Replies whose topicid differs
                // from the topic's tid are stored, but loadMyHelpReplies for this topic will not
                // return them.
                db.execSQL(sql, new Object[] {
                        obj.optString("rid"),                 //0
                        obj.optString("topicid"),             //1
                        obj.optString("parentid"),            //2
                        obj.optString("type"),                //3
                        obj.optString("content"),             //4
                        obj.optString("account"),             //5
                        obj.optString("name"),                //6
                        obj.optString("avatar"),              //7
                        obj.optString("sex"),                 //8
                        obj.optString("personalized"),        //9
                        obj.optString("updatetime"),          //10
                        obj.optString("time")                 //11
                });
            }
            
            // saved is set just before the commit is marked. endTransaction in the finally block
            // then commits.
            saved = true;
            db.setTransactionSuccessful();
            
        } catch (Exception e) {
            saved = false;
        } finally {
            db.endTransaction();
            if (db != null) {
                db.close();
            }
        }
        
        return saved;
    }
}
