/*
 * Callback that receives the server's current time as a Calendar.
 */
package com.dravotro.disinfectsystem.common.servertime;

import java.util.Calendar;

public interface ServerTimeListener {

    /**
     * 成功得到服务器时间
     */
    void onServerTimeSuccess(Calendar now);
}
