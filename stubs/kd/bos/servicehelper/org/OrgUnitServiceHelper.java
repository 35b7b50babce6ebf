// Stand-in for the platform API: the organisation tree, of which only the root is known here.
package kd.bos.servicehelper.org;

public class OrgUnitServiceHelper {

    private static final long ROOT_ORG_ID = 1L;

    public static long getRootOrgId() {
        return ROOT_ORG_ID;
    }
}
