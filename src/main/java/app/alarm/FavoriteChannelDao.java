/*
 * Static data-access helpers for the FavoriteChannel SQLite table, reached through
 * RadioChannelDbHelper. Methods that take a Context open their own database, run one insert,
 * delete or query, and close the cursor and database in finally. Methods that take an
 * SQLiteDatabase work on the caller's handle, and of these only insertFavorite closes it. Inserts
 * stamp LST_Update with the current time, updateLastUpdate refreshes it, and every ordered read
 * sorts by LST_Update descending, so the most recently added or touched channel comes first and
 * the positions used by indexOfFavorite, loadChannelIds and getFavoriteAt line up. Inside the data
 * methods, failures are caught and turned into -1, 0, null, a partial list, or nothing.
 */
package app.alarm;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.stream.RadioChannelDbHelper;

import java.util.ArrayList;
import java.util.Calendar;

import tw.com.privaza.macauradio.controller.FavoriteChannel;
import tw.com.privaza.macauradio.controller.RadioChannel;

/**
 * 作用：收藏频道表的数据库操作
 */
public class FavoriteChannelDao
{
    /**
     * 获取可读的数据库
     * @param ctx 上下文
     * @return 可读数据库
     */
    public static SQLiteDatabase openReadableDatabase(Context ctx)
    {
        // A new helper is built on every call, and the caller owns the returned database and must
        // close it; every Context-taking method here does so in its finally block.
        RadioChannelDbHelper dbHelper = new RadioChannelDbHelper(ctx);
        return dbHelper.getReadableDatabase();
    }

    /**
     * 获取可写的数据库
     * @param ctx 上下文
     * @return 可写数据库
     */
    public static SQLiteDatabase openWritableDatabase(Context ctx)
    {
        // Writable counterpart of openReadableDatabase, with the same ownership rule: whoever
        // calls this closes the handle.
        RadioChannelDbHelper dbHelper = new RadioChannelDbHelper(ctx);
        return dbHelper.getWritableDatabase();
    }

    /**
     * 向数据库增加新的收藏类
     * @param ctx 上下文
     * @param favorite 收藏类
     * @return 新行id，失败-1
     */
    public static long addFavorite(Context ctx, FavoriteChannel favorite)
    {
        SQLiteDatabase database = null;
        long result = 0;
        try
        {
            // If opening fails, database stays null, the catch returns -1 and finally skips
            // endTransaction and close.
            database = openWritableDatabase(ctx);
            database.beginTransaction();  //手动设置开始事务
            //数据
            ContentValues values = new ContentValues();
            //组装数据
            values.put("CountryCode", favorite.getCountryCode());
            values.put("CategoryName", favorite.getCategoryName());
            values.put("ChannelID", favorite.getChannelID());
            values.put("ChannelName", favorite.getChannelName());
            values.put("ChannelMMS", favorite.getChannelMMS());
            values.put("ChannelType", favorite.getChannelType());
            // LST_Update is stored as text in the form yyyy-MM-dd HH:mm:ss.SSS. Every field is
            // zero-padded to a fixed width, so sorting these strings with LST_Update DESC orders
            // rows newest first.
            values.put("LST_Update", String.format("%tF %<tT.%<tL", Calendar.getInstance()));
            //数据库插入操作
            result = database.insert("FavoriteChannel", "", values);
            database.setTransactionSuccessful(); //设置事务处理成功，不设置会自动回滚不提交
        }
        catch (Exception e)
        {
            return -1;
        }
        finally
        {
            if (database != null)
            {
                // endTransaction commits only because setTransactionSuccessful ran before it;
                // after an exception it rolls the insert back. It also runs when the catch has
                // already returned -1.
                database.endTransaction(); //处理完成
                database.close();
            }
        }

        return result;
    }

    /**
     * 更新现有收藏
     * @param writeDb 可写的数据库
     * @param values 数据
     * @param favorite 现有收藏类
     * @return 更新行数，失败-1
     */
    public static long updateFavorite(SQLiteDatabase writeDb, ContentValues values, FavoriteChannel favorite)
    {
        int nRet;
        try
        {
            // The ContentValues belongs to the caller and may be reused, so it is cleared first to
            // keep keys from an earlier call out of this update.
            values.clear();
            values.put("CountryCode", favorite.getCountryCode());
            values.put("CategoryName", favorite.getCategoryName());
            values.put("ChannelName", favorite.getChannelName());
            values.put("ChannelMMS", favorite.getChannelMMS());
            values.put("ChannelType", favorite.getChannelType());
            // ChannelID is the match key and is not rewritten. LST_Update is left unchanged, so
            // the row keeps its place in the newest-first order. Returns the number of matched
            // rows, which is 0 if the channel is not stored; the caller's database stays open.
            nRet = writeDb.update("FavoriteChannel", values, "ChannelID=?", new String[]{favorite.getChannelID()});
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return -1;
        }
        return nRet;
    }

    /**
     * 删除用户收藏
     * @param writeDb 可写的数据库
     * @param values 数据
     * @param strID 频道ID
     */
    public static void deleteFavorite(SQLiteDatabase writeDb, ContentValues values, String strID)
    {
        try
        {
            values.clear();
            values.put("ChannelID", strID);
            // Errors are printed and swallowed, so the caller cannot tell a failed delete from one
            // that matched no row. The caller's database stays open.
            writeDb.delete("FavoriteChannel", "ChannelID=?", new String[]{strID});
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * 插入一条用户收藏
     * @param writeDb 可写的数据库
     * @param values 数据
     * @param favorite 用户收藏对象
     */
    public static void insertFavorite(SQLiteDatabase writeDb, ContentValues values, FavoriteChannel favorite)
    {
        try
        {
            // Cleared first because the ContentValues is shared with the caller and may hold keys
            // from an earlier call.
            values.clear();
            values.put("CountryCode", favorite.getCountryCode());
            values.put("CategoryName", favorite.getCategoryName());
            values.put("ChannelID", favorite.getChannelID());
            values.put("ChannelName", favorite.getChannelName());
            values.put("ChannelMMS", favorite.getChannelMMS());
            values.put("ChannelType", favorite.getChannelType());
            // Same fixed-width timestamp text as addFavorite, so the new row sorts first in every
            // newest-first read.
            values.put("LST_Update", String.format("%tF %<tT.%<tL", Calendar.getInstance()));
            writeDb.insert("FavoriteChannel", "", values);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            // Unlike updateFavorite and deleteFavorite, this closes the caller's database even
            // after a failed insert, so that handle cannot be used again after this call.
            if (writeDb != null)
                writeDb.close();
        }
    }

    /**
     * 获取所有用户收藏
     * @param ctx 上下文
     * @return 用户收藏列表
     */
    public static ArrayList<FavoriteChannel> getAllFavorites(Context ctx)
    {
        // The order of these names fixes the cursor indexes 0 to 6 read below.
        String[] columns = new String[]{"CountryCode", "CategoryName", "ChannelID", "ChannelName", "ChannelMMS","ChannelType", "LST_Update"};
        ArrayList<FavoriteChannel> result = new ArrayList<>();
        SQLiteDatabase database = null;
        Cursor cursor = null;
        try
        {
            database = openReadableDatabase(ctx);
            //查询获得游标
            cursor = database.query("FavoriteChannel", columns, null, null, null, null, "LST_Update DESC");
            //遍历游标
            while (cursor.moveToNext())
            {
                //最后更新记录，在首位
                FavoriteChannel itemData = new FavoriteChannel();
                itemData.setCountryCode(cursor.getString(0));
                itemData.setCategoryName(cursor.getString(1));
                itemData.setChannelID(cursor.getString(2));
                itemData.setChannelName(cursor.getString(3));
                itemData.setChannelMMS(cursor.getString(4));
                itemData.setChannelType(cursor.getString(5));
                itemData.setLST_Update(cursor.getString(6));
                result.add(itemData);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            if (cursor != null && !cursor.isClosed())
            {
                cursor.close();
            }
            if (database != null)
                database.close();
        }
        // On failure the list holds whatever rows were read before the exception, possibly none;
        // it is never null.
        return result;
    }

    /**
     * 获取所有用户收藏（不含ChannelMMS）
     * @param ctx 上下文
     * @return 用户收藏表
     */
    public static ArrayList<FavoriteChannel> getAllFavoritesSummary(Context ctx)
    {
        String[] columns = new String[]{"CountryCode", "CategoryName", "ChannelID", "ChannelName", "ChannelMMS","ChannelType", "LST_Update"};
        ArrayList<FavoriteChannel> result = new ArrayList<>();
        SQLiteDatabase database = null;
        Cursor cursor = null;
        try
        {
            database = openReadableDatabase(ctx);
            //查询获得游标
            cursor = database.query("FavoriteChannel", columns, null, null, null, null, "LST_Update DESC");
            //遍历游标
            while (cursor.moveToNext())
            {
                //最后更新记录，在首位
                FavoriteChannel itemData = new FavoriteChannel();
                itemData.setCountryCode(cursor.getString(0));
                itemData.setCategoryName(cursor.getString(1));
                itemData.setChannelID(cursor.getString(2));
                itemData.setChannelName(cursor.getString(3));
                // ChannelMMS is still fetched by the query but is always replaced with an empty
                // string, so callers get every other field without its value.
                itemData.setChannelMMS("");
                itemData.setChannelType(cursor.getString(5));
                itemData.setLST_Update(cursor.getString(6));
                result.add(itemData);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            if (cursor != null && !cursor.isClosed())
            {
                cursor.close();
            }
            if (database != null)
                database.close();
        }
        return result;
    }

    /**
     * 获取特定用户收藏
     * @param ctx 上下文
     * @param strID 用户收藏id
     * @return 用户收藏类
     */
    public static FavoriteChannel getFavoriteChannel(Context ctx, String strID)
    {
        FavoriteChannel itemData = null;
        Cursor cursor = null;
        SQLiteDatabase database = null;
        String sql;
        // ChannelID is bound as a ? argument rather than placed into the SQL text.
        sql = "select CountryCode,CategoryName,ChannelID,ChannelName,ChannelMMS,ChannelType,LST_Update" + " from " + "FavoriteChannel";
        sql = sql + " where ChannelID=?";
        try
        {
            database = openReadableDatabase(ctx);
            cursor = database.rawQuery(sql, new String[]{strID});
            // Only the first matching row is used; with no match, itemData stays null.
            if (cursor.moveToFirst())
            {
                itemData = new FavoriteChannel();
                itemData.setCountryCode(cursor.getString(0));
                itemData.setCategoryName(cursor.getString(1));
                itemData.setChannelID(cursor.getString(2));
                itemData.setChannelName(cursor.getString(3));
                itemData.setChannelMMS(cursor.getString(4));
                itemData.setChannelType(cursor.getString(5));
                itemData.setLST_Update(cursor.getString(6));
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            // A failure partway through reading also yields null rather than a half-filled object.
            itemData = null;
        }
        finally
        {
            if (cursor != null && !cursor.isClosed())
            {
                cursor.close();
            }
            if (database != null)
                database.close();
        }
        return itemData;
    }

    /**
     * 更新用户收藏的最后操作时间
     * @param writeDb 可写的数据库
     * @param strID 用户收藏id
     * @return 操作数
     */
    public static long updateLastUpdate(SQLiteDatabase writeDb, String strID)
    {
        // Starts at -1 so that a failure returns -1; otherwise it holds the number of rows
        // matched.
        int lRet = -1;
        try
        {
            ContentValues values = new ContentValues();
            values.put("LST_Update", String.format("%tF %<tT.%<tL", Calendar.getInstance()));
            // Rewriting only LST_Update with the current time moves the channel to the front of
            // every newest-first read here. The caller's database is not closed.
            lRet = writeDb.update("FavoriteChannel", values, "ChannelID=?", new String[]{strID});
        }
        catch (Exception ex)
        {
            return lRet;
        }
        return lRet;
    }

    /**
     * 根据频道id获取频道在收藏表的排位
     * @param ctx 上下文
     * @param strID 频道id
     * @return 频道在收藏表的排位
     */
    public static int indexOfFavorite(Context ctx, String strID)
    {
        int lRet = 0;
        Cursor cursor = null;
        SQLiteDatabase database = null;
        // Uses the same newest-first order as getAllFavorites, so the returned index matches a
        // position in that list.
        String sql = String.format("select ChannelID from %s Order By LST_Update DESC", "FavoriteChannel");
        try
        {
            database = openReadableDatabase(ctx);
            //查询获得游标
            cursor = database.rawQuery(sql, null);
            //遍历游标
            while (cursor.moveToNext())
            {
                // Counts rows until a match. With rows A, B, C, strID "B" gives 1, while an absent
                // "X" gives 3, the table size, so a result equal to countFavorites means not
                // found. A row with a null ChannelID throws; the catch then returns the count
                // reached so far.
                if (cursor.getString(0).equals(strID))
                    break;
                lRet++;
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            if (cursor != null && !cursor.isClosed())
            {
                cursor.close();
            }
            if (database != null)
                database.close();
        }
        return lRet;
    }

    /**
     * 获得按更新时间排位的收藏表频道id列表
     * @param ctx 上下文
     * @param channelList 频道id列表
     */
    public static void loadChannelIds(Context ctx, ArrayList<String> channelList)
    {
        Cursor cursor = null;
        SQLiteDatabase database = null;
        String sql = String.format("select ChannelID from %s Order By LST_Update DESC", "FavoriteChannel");
        try
        {
            database = openReadableDatabase(ctx);
            //查询获得游标
            cursor = database.rawQuery(sql, null);
            //遍历游标
            while (cursor.moveToNext())
            {
                // Appends without clearing channelList, so ids already in the list stay in front;
                // on failure the ids read so far remain.
                channelList.add(cursor.getString(0));
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            if (cursor != null && !cursor.isClosed())
            {
                cursor.close();
            }
            if (database != null)
                database.close();
        }
    }

    /**
     * 获取按更新时间位置排序的收藏表第position位收藏
     * @param ctx 上下文
     * @param position 在第几位
     * @return 收藏频道
     */
    public static FavoriteChannel getFavoriteAt(Context ctx, int position)
    {
        FavoriteChannel itemData = null;
        Cursor cursor = null;
        SQLiteDatabase database = null;
        String sql;
        sql = "select CountryCode,CategoryName,ChannelID,ChannelName,ChannelMMS,ChannelType,LST_Update" + " from " + "FavoriteChannel";
        sql = sql + " Order by LST_Update desc";
        itemData = new FavoriteChannel();
        try
        {
            database = openReadableDatabase(ctx);
            cursor = database.rawQuery(sql, null);
            // move is relative to the start position before the first row, so position is
            // one-based. move(1) lands on the newest row. move(0) stays before the first row and
            // returns false, and so does a position past the last row; both give null.
            if (cursor.move(position))
            {
                itemData.setCountryCode(cursor.getString(0));
                itemData.setCategoryName(cursor.getString(1));
                itemData.setChannelID(cursor.getString(2));
                itemData.setChannelName(cursor.getString(3));
                itemData.setChannelMMS(cursor.getString(4));
                itemData.setChannelType(cursor.getString(5));
                itemData.setLST_Update(cursor.getString(6));
            }
            else
                itemData = null;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            itemData = null;
        }
        finally
        {
            if (cursor != null && !cursor.isClosed())
            {
                cursor.close();
            }

            if (database != null)
                database.close();
        }
        return itemData;
    }

    /**
     * 获取收藏表长度
     * @param ctx 上下文
     * @return 收藏表长度
     */
    public static int countFavorites(Context ctx)
    {
        int result = 0;
        String sql;
        sql = "select count(*) from " + "FavoriteChannel";
        SQLiteDatabase database = null;
        Cursor cursor = null;
        try
        {
            database = openReadableDatabase(ctx);
            cursor = database.rawQuery(sql, null);
            // count(*) always yields exactly one row, so moveToFirst is not checked; if the query
            // fails, the 0 set above is returned.
            cursor.moveToFirst();
            result = cursor.getInt(0);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            if (cursor != null && !cursor.isClosed())
            {
                cursor.close();
            }
            if (database != null)
                database.close();
        }
        return result;
    }

    /**
     * 从数据库删除频道
     * @param strID 频道id
     * @param ctx 上下文
     * @return 删除行数，失败-1
     */
    public static int removeFavorite(String strID, Context ctx)
    {
        SQLiteDatabase writeDb = null;
        int nRet = 0;
        try
        {
            //获取可写的数据库对象
            writeDb = openWritableDatabase(ctx);
            ContentValues values = new ContentValues();
            values.put("ChannelID", strID);
            // Returns the number of deleted rows: 0 when no row has that ChannelID and -1 when an
            // exception is thrown. Once the database is opened, it is closed in every case.
            nRet = writeDb.delete("FavoriteChannel", "ChannelID=?", new String[]{strID});
        }
        catch (Exception ex)
        {
            return -1;
        }
        finally
        {
            if (writeDb != null)
            {
                writeDb.close();
            }
        }
        return nRet;
    }

    /**
     * 向收藏表增加电台频道
     * @param ctx 上下文
     * @param favoriteChannel 电台频道
     * @return 新行id，失败-1
     */
    public static long addRadioChannel(Context ctx, RadioChannel favoriteChannel)
    {
        // Same insert and transaction flow as addFavorite, but the fields come from a
        // RadioChannel, so a channel can be stored as a favorite without building a
        // FavoriteChannel first.
        SQLiteDatabase database = null;
        long result = 0;
        try
        {
            database = openWritableDatabase(ctx);
            database.beginTransaction();  //手动设置开始事务
            //数据
            ContentValues values = new ContentValues();
            //组装数据
            values.put("CountryCode", favoriteChannel.getCountryCode());
            values.put("CategoryName", favoriteChannel.getCategoryName());
            values.put("ChannelID", favoriteChannel.getChannelID());
            values.put("ChannelName", favoriteChannel.getChannelName());
            values.put("ChannelMMS", favoriteChannel.getChannelMMS());
            values.put("ChannelType", favoriteChannel.getChannelType());
            values.put("LST_Update", String.format("%tF %<tT.%<tL", Calendar.getInstance()));
            //数据库插入操作
            result = database.insert("FavoriteChannel", "", values);
            database.setTransactionSuccessful(); //设置事务处理成功，不设置会自动回滚不提交
        }
        catch (Exception e)
        {
            return -1;
        }
        finally
        {
            if (database != null)
            {
                database.endTransaction(); //处理完成
                database.close();
            }
        }

        return result;
    }
}
