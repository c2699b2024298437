/*
 * When a bundle 556 thread is created, this handler gives it a letter number and stores it in that
 * thread's recentData.letterId. The number is built from the current year and the next value of a
 * database sequence.
 */
package com.bramezo.handler;

import com.mongodb.BasicDBObject;
import com.bramezo.db.MongoDBManager;
import com.bramezo.web.utils.ActionEvent;

import java.util.Calendar;

public class AGLetterHandler implements IHandler
{

    @Override
    public void execute(BasicDBObject data, ActionEvent event, int mode) throws Exception
    {
        MongoDBManager m_manager = MongoDBManager.getInstance();

        System.out.println("AGLetterHandler Called------------------------------------->");
        BasicDBObject match = new BasicDBObject();
        BasicDBObject update = new BasicDBObject();
        int bundleId = data.getInt("bundleId");
        int id = data.getInt("id");
        if (mode == IHandler.ON_THREAD_CREATED)
        {
            if (bundleId == 556){
                match.append("id", id).append("isTrash", false);
                // Each call draws a new value from letter_thread_id_seq, and the year comes from
                // the local calendar. For example, sequence value 57 gives LTR_<year>_57.
                String letterId = "LTR_"+Calendar.getInstance().get(Calendar.YEAR)+"_"+m_manager.getSequenceNextVal("letter_thread_id_seq");
                update.append("$set", new BasicDBObject("recentData.letterId",letterId));
                m_manager.update(match, update, "thread");
            }
        }

    }

}
