package com.belrobex.dixim.android.dms;

import com.belrobex.dixim.android.dms.DmsMoveListener;

interface IDmsService {
    boolean start();
    void stop();
    void free();
    void setEnabledSuspendControl(boolean enabled);
    String getDeviceDescriptionUrl();
    String getUdn();
    int getState();
    boolean selectUploadDirSecure(int index);
    int getCurrentIndexUploadDirSecure();
    boolean selectUploadDirNonSecure(int index);
    int getCurrentIndexUploadDirNonSecure();
    String getPrivateDataHome();
    boolean getAccessPermission(String applicationName);
    boolean setAccessPermission(String applicationName, boolean allow);
    long getMovedByte(String contentType, String direction);
    boolean setDmsMoveListener(DmsMoveListener listener);
    boolean cancelEncTransporterPost();
    boolean prepareInitEncTransporterPost();
    boolean prepareCancelEncTransporterPost();
    boolean isActivated();
}
