// Include-only: declares the hand-kept Java interface DmsMoveListener to aidl.
// The build passes this folder with -I and generates no Java from it.
package com.belrobex.dixim.android.dms;

interface DmsMoveListener {
    void onStart(String contentId);
    void onComplete(String contentId);
    void onError(String contentId, int retVal);
}
