// Stand-in for the platform API: a shown form closed and handed back its data.
package kd.bos.form.events;

public class ClosedCallBackEvent {

    private final Object returnData;

    public ClosedCallBackEvent(Object returnData) {
        this.returnData = returnData;
    }

    public Object getReturnData() {
        return returnData;
    }
}
