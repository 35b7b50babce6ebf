/*
 * Tests ProCostSplitBudgetHelper's budget check and its writing of perform rows on budget items
 * for a cost split bill. The helpers save projects with or without cost control, optionally with a
 * total budget control record, budget items with a source type and a budget amount, and split
 * bills whose entries come in groups of four. validateBudget is expected to give null when nothing
 * is checked, and otherwise a result whose message names the item, the requested total and what is
 * left. updateProBudget, driven by the operation key, writes, checks, unchecks or removes the
 * bill's perform row.
 */
package kd.pmgt.pmco.business.helper;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.pmgt.pmbs.common.utils.DateUtil;
import kd.pmgt.pmbs.common.utils.budget.BudgetValidateInfo;

class ProCostSplitBudgetHelperTest {

    /**
     * With newControl, a total budget control record is saved for the project; items of such
     * projects are expected to be neither checked nor written.
     */
    static DynamicObject project(boolean costControl, boolean newControl) {
        DynamicObject p = TestData.save("bd_project", "name", "P", "costcontrol", costControl);
        if (newControl) {
            TestData.save("pmas_totalbudgetctrl", "tproject", p);
        }
        return p;
    }

    static DynamicObject item(DynamicObject p, String type, int amount, String name) {
        return TestData.save("pmas_projectbudget", "name", name, "project", p, "sourcetype", type, "budgetamount", amount);
    }

    /** A saved split bill as the operation gets it; entries are (entryproject, budgetitem, needupdatebudget, costamt). */
    static DynamicObject bill(boolean multi, DynamicObject p, Object... e) {
        DynamicObject b = TestData.create("pmco_procostsplit", "billno", "CS1", "billname", "split", "project", p, "enablemultipro", multi);
        for (int i = 0; i < e.length; i += 4) {
            DynamicObject r = b.getDynamicObjectCollection("procostsplitentry").addNew();
            r.set("entryproject", e[i]);
            r.set("budgetitem", e[i + 1]);
            r.set("needupdatebudget", e[i + 2]);
            r.set("costamt", e[i + 3]);
        }
        // The bill is saved and reloaded, so the helper reads it as stored, with its id set.
        return TestData.reload(TestData.save(b));
    }

    static BudgetValidateInfo validate(DynamicObject b, String key) {
        return ProCostSplitBudgetHelper.validateBudget(new ExtendedDataEntity(b), key);
    }

    static DynamicObjectCollection rows(DynamicObject item) {
        return TestData.reload(item).getDynamicObjectCollection("performentry");
    }

    /**
     * Asserts exactly one perform row, because entries on the same item are expected to share a
     * single row.
     */
    static DynamicObject row(DynamicObject item) {
        DynamicObjectCollection rows = rows(item);
        assertEquals(1, rows.size());
        return rows.get(0);
    }

    @Test
    void validateBudgetFailsOnItemOverWhatIsLeft() {
        DynamicObject p = project(true, false), a = item(p, "0", 100, "A"), o = item(p, "0", 100, "O");
        // An existing perform row of 30 leaves 100 − 30 = 70 on A.
        a.getDynamicObjectCollection("performentry").addNew().set("billamt", 30);
        TestData.save(a);
        // A's two entries add up to 40 + 40 = 80, which is over 70 and fails; O's 50 stays within
        // its 100.
        BudgetValidateInfo v = validate(bill(false, p, null, a, true, 40, null, a, true, 40, null, o, true, 50), "submit");
        assertFalse(v.isSuccess());
        assertEquals("项目预算A的金额80超出了可用余额70。", v.getMessage());
        // A request of 70, equal to what is left, passes, so the limit is inclusive.
        assertTrue(validate(bill(false, p, null, a, true, 70), "submit").isSuccess());
    }

    @Test
    void updateProBudgetWritesChecksUnchecksAndRemovesRows() {
        DynamicObject u = TestData.save("bos_user", "name", "auditor");
        RequestContext.get().setCurrUserId((Long) u.getPkValue());
        DynamicObject p = project(true, false), a = item(p, "0", 500, "A");
        DynamicObject b = bill(false, p, null, a, true, 100, null, a, true, 50);
        ProCostSplitBudgetHelper.updateProBudget(b, "submit");
        DynamicObject r = row(a);
        // Both entries on A (100 + 50) are written as one row of 150, which carries the bill's id.
        assertEquals(0, new BigDecimal(150).compareTo(r.getBigDecimal("billamt")));
        assertEquals(b.getPkValue(), r.get("billid"));
        assertEquals("B", r.getString("billstatus"));
        ProCostSplitBudgetHelper.updateProBudget(b, "audit");
        r = row(a);
        assertEquals("C", r.getString("billstatus"));
        assertEquals(u.getPkValue(), r.get("auditor.id"));
        assertEquals(0, DateUtil.compareByDay(r.getDate("billauditdate"), new Date()));
        // Unaudit is expected to return the row to B and clear the auditor and audit date, and
        // unsubmit to remove the row.
        ProCostSplitBudgetHelper.updateProBudget(b, "unaudit");
        r = row(a);
        assertEquals("B", r.getString("billstatus"));
        assertNull(r.get("auditor"));
        assertNull(r.get("billauditdate"));
        ProCostSplitBudgetHelper.updateProBudget(b, "unsubmit");
        assertTrue(rows(a).isEmpty());
    }

    @Test
    void validateBudgetLeavesOutEntriesProjectsAndKeys() {
        DynamicObject p = project(true, false), n = project(true, true), f = project(false, false);
        DynamicObject a = item(p, "0", 10, "A"), x = item(n, "0", 10, "X"), y = item(f, "0", 10, "Y");
        // The result is null for an entry with no item or with needupdatebudget false, for a
        // project with total budget control, for a project without cost control and for the save
        // key.
        assertNull(validate(bill(false, p, null, null, true, 99, null, a, false, 99), "submit"));
        assertNull(validate(bill(false, n, null, x, true, 99), "submit"));
        assertNull(validate(bill(false, f, null, y, true, 99), "audit"));
        DynamicObject b = bill(false, p, null, a, true, 99);
        assertNull(validate(b, "save"));
        // Unsubmit and unaudit succeed even though 99 exceeds 10; only submit and audit compare
        // against what is left.
        assertTrue(validate(b, "unsubmit").isSuccess());
        assertTrue(validate(b, "unaudit").isSuccess());
        assertEquals("项目预算A的金额99超出了可用余额10。", validate(b, "audit").getMessage());
        // multi-project: the entry projects count, not the header's
        assertTrue(validate(bill(true, f, n, a, true, 99, f, a, true, 99, p, a, true, 5), "submit").isSuccess());
        // only out-type items are checked
        assertTrue(validate(bill(false, p, null, item(p, "1", 10, "I"), true, 99), "submit").isSuccess());
    }

    @Test
    void auditLeavesOwnRowsOutAndUpdateFollowsEntryProjects() {
        DynamicObject p = project(true, false), n = project(true, true), f = project(false, false);
        DynamicObject a = item(p, "0", 100, "A"), x = item(n, "0", 10, "X"), y = item(f, "0", 10, "Y");
        DynamicObject b = bill(false, p, null, a, true, 80);
        ProCostSplitBudgetHelper.updateProBudget(b, "submit");
        // On audit, the bill's own submitted 80 is left out, so 100 remains; a new submit counts
        // it and sees only 20 left.
        assertTrue(validate(b, "audit").isSuccess());
        assertEquals("项目预算A的金额80超出了可用余额20。", validate(b, "submit").getMessage());
        // new-control entry project untouched; one without cost control is still written
        ProCostSplitBudgetHelper.updateProBudget(bill(true, p, n, x, true, 7, f, y, true, 9), "submit");
        assertTrue(rows(x).isEmpty());
        assertEquals(0, new BigDecimal(9).compareTo(row(y).getBigDecimal("billamt")));
    }
}
