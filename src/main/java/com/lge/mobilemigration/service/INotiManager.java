/*
 * Contract for a job's progress notification: setup per request type, progress and completed-count
 * updates, final status with per-item results, an error code, cancellation, and a result view
 * shown at boot.
 */
package com.lge.mobilemigration.service;

import android.app.Notification;

import com.lge.mobilemigration.service.interfaces.ServiceStatus;
import com.lge.mobilemigration.utils.ResultItemVO;

import java.util.Map;

public interface INotiManager {

    public void init(int requestType);
    public void clear();
    public void update(int progress);
    public void updateCompleteCount(int complete, int total);
    public void onBootResultView();
    public void cancel();
    public void cancel(int requestType);
    public void complete();
    public void setProgressState(int state);
    public Notification getNotification();

    public void setCompleteServiceStatus(ServiceStatus status, Map<Integer, ResultItemVO> resultMap);

    void setErrorCode(int error);

}
