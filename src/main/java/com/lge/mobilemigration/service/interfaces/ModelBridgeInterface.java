/*
 * Base class for backup implementations, holding the collaborators they share. When MainService is
 * running, the constructor copies its event callback, LinkBackup instance, volume list and
 * UIBridgeInterface. Otherwise these stay null and only the context is set, and the first three
 * can then be supplied through the setters.
 */
package com.lge.mobilemigration.service.interfaces;

import android.content.Context;

import com.lge.bnr.lbf.LinkBackup;
import com.lge.mobilemigration.service.MainService;
import com.lge.mobilemigration.utils.CallBackEvent;
import com.lge.mobilemigration.utils.MMException;
import com.lge.mobilemigration.utils.ResultItemVO;
import com.lge.mobilemigration.utils.StorageVolumeListVO;

import java.util.ArrayList;
import java.util.Map;

public abstract class ModelBridgeInterface {

	protected StorageVolumeListVO mVolumeList = null;
    protected CallBackEvent	mEventCB;
    protected LinkBackup    mLBF;
    protected	Context			mContext;
    protected   UIBridgeInterface mInterface = null;

    public ModelBridgeInterface(Context context) {
        if(MainService.getInstance() != null) {
            mEventCB = MainService.getInstance().getServiceEvent();
            mLBF = MainService.getInstance().getLBF();
            mVolumeList =  MainService.getInstance().getBridgeInterface().getStorageVolumeList();
            mInterface = MainService.getInstance().getBridgeInterface();
        }
        mContext = context;
    }
	
    /**
     * Subclasses back up the items in the given integer list and return ResultItemVO results keyed
     * by integer, signalling failure with MMException.
     */
    public abstract Map<Integer, ResultItemVO> doBackup(ArrayList<Integer> list) throws MMException;


    public StorageVolumeListVO getVolumeList() {
		return mVolumeList;
	}
	public void setVolumeList(StorageVolumeListVO volumeList) {
		this.mVolumeList = volumeList;
	}
	public CallBackEvent getEventCB() {
		return mEventCB;
	}
	public void setEventCB(CallBackEvent eventCB) {
		this.mEventCB = eventCB;
	}

	public LinkBackup getLBF() {
		return mLBF;
	}
	public void setLBF(LinkBackup lBF) {
		this.mLBF = lBF;
	}
	
}
