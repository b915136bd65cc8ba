// Stands in for the help center SDK's DialogListener.
package center.helps.sdk.android;

public interface DialogListener {
    void onComplete(int retcode, String retmsg);
}
