/*
 * Tests the budget data init helper on one project whose valid budget holds a four-row tree A to
 * D, plus a total control and a 2026 year control. setUp stores that data, and each test calls it,
 * either directly or through typed(). typed() loads the project into a budget_data_init form,
 * types the leaf amounts with the grid row selected and rolls them up, then sums the header. The
 * later tests read that form or save it as a bill. The updateBudgetCtrl tests then compare the
 * reloaded controls and the execution records of that bill against the start amounts.
 */
package kd.pmgt.pmco.business.helper;

import static kd.pmgt.pmco.business.helper.TestData.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.*;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormView;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class BudgetDataInitHelperTest {

    /**
     * Expected tip when the project already has a saved budget_data_init bill; it is compared word
     * for word with the view's tips.
     */
    private static final String HAS_INIT = "项目已编制初始化录入单据，请在原单据上修改。";
    /**
     * Expected tip for a project with no total control, or with no budget that is both valid and
     * of source type 0; the check test expects it twice.
     */
    private static final String NO_BUDGET = "项目尚未编制预算或未预算升级，无法初始化。";
    /** Parent row of budget rows A, B, C, D: B and D under A, C under B. */
    private static final int[] PARENT = {-1, 0, 1, 0};
    /** Init amounts of A to D once typed() has rolled them up. */
    private static final int[] OCC = {50, 30, 30, 20}, USE = {5, 0, 0, 5};

    /**
     * Filled by setUp; ctrl and yctrl are kept so assertControls can reload them and compare
     * against their start values.
     */
    private DynamicObject project, ctrl, yctrl;
    /**
     * Indexed like PARENT, so items[i] is the budget item of tree row i.
     */
    private final DynamicObject[] items = new DynamicObject[4];

    /** A project with a valid out budget on tree A to D, a total and a 2026 year control. */
    private void setUp() {
        project = save("bd_project", "name", "P");
        // The budget is only created here and saved at the end, so its tree rows can be added
        // first; isvalid true with source type 0 is the pairing checkProject accepts.
        DynamicObject budget = create("pmas_budget", "project", project, "isvalid", true, "sourcetype", "0",
                "year", date("2026-03-31"), "budgetstage", "plan", "totalyearamt", 600, "totalamount", 1000);
        // The start amounts 100 and 10 are the base that assertControls adds the bill's 50 and 5
        // to.
        ctrl = create("pmas_totalbudgetctrl", "tproject", project, "proappamt", 1200, "tbudgetamt", 1000, "toccupyamt", 100, "tusageamt", 10);
        // The year control is dated in 2026, the same year as the budget; the 2025 test relies on
        // there being no year control for its year.
        yctrl = create("pmas_ybudgetctrl", "yproject", project, "ybudgettype", "0", "yyear", date("2026-01-01"), "yusageamt", 7);
        // The ids are taken up front so each row's pid can name its parent's id; a root row gets
        // pid 0.
        long[] ids = DB.genLongIds("t_pmas_budgetentry", 4);
        for (int i = 0; i < 4; i++) {
            // The one-letter numbers A to D are what records() prints after the operation type.
            items[i] = save("pmas_projectbudget", "number", "ABCD".substring(i, i + 1), "project", project);
            DynamicObject row = budget.getDynamicObjectCollection("treeentryentity").addNew();
            row.set("id", ids[i]);
            row.set("pid", PARENT[i] < 0 ? 0L : ids[PARENT[i]]);
            row.set("projectbudgetitem", items[i]);
            // These amounts come back as budgetamt 100+i and yearbudgetamt 50+i when the project
            // is loaded.
            row.set("itemtotalamount", 100 + i);
            row.set("budgetamount", 50 + i);
            // Each item gets a detail row in both controls, with total occupy 1, total use 2 and
            // year use 3; these are the bases in assertControls.
            DynamicObject d = ctrl.getDynamicObjectCollection("tbudgetctrldetail").addNew();
            d.set("budget", items[i]);
            d.set("occupyamt", 1);
            d.set("usageamt", 2);
            d = yctrl.getDynamicObjectCollection("ybudgetctrldetail").addNew();
            d.set("budget", items[i]);
            d.set("usageamt", 3);
        }
        // All three are saved together, once their collections are filled.
        save(budget, ctrl, yctrl);
    }

    /** The form with the project loaded, D 20/5 then C 30/0 typed (deepest last) and summed. */
    private FormView typed() {
        setUp();
        FormView view = new FormView("budget_data_init");
        view.getModel().setValue("project", project);
        BudgetDataInitHelper.loadDataByProject(project, view);
        // Row 3 is D, which sits under A, so its 20 and 5 reach A; row 2 is C, whose 30 goes to B
        // and then to A.
        type(view, 3, "entryinitoccupyamt", 20);
        type(view, 3, "entryinituseamt", 5);
        type(view, 2, "entryinitoccupyamt", 30);
        // The header is summed only after all typing, which gives occupy 30+20=50 and use 0+5=5.
        BudgetDataInitHelper.autoSumInitAmount(view);
        return view;
    }

    /** Selects the row, types the amount and rolls it up, as the plug-in does. */
    private static void type(FormView view, int row, String key, int amount) {
        TreeEntryGrid grid = view.getControl("treeentryentity");
        // collectInitAmt gets no row index; the grid selection made here is the only row
        // information it is given.
        grid.selectRows(row);
        view.getModel().setValue(key, amount, row);
        BudgetDataInitHelper.collectInitAmt(key, view);
    }

    private static void eq(int expected, Object actual) {
        // compareTo lets 50 equal 50.00; the cast fails the test if the value is not a BigDecimal.
        assertEquals(0, BigDecimal.valueOf(expected).compareTo((BigDecimal) actual), expected + " <> " + actual);
    }

    private static List<String> records(DynamicObject bill) {
        // billid is matched as a string, so the primary key is turned into text.
        QFilter filter = new QFilter("billid", "=", bill.getPkValue().toString());
        // Each record is flattened to its type, item number, plain amount and effect flag, e.g.
        // "occupyA50true", and sorted so the order of writing does not matter.
        return Arrays.stream(BusinessDataServiceHelper.load("pmas_budgetexerecord", "", filter.toArray()))
                .map(r -> r.getString("optype") + r.getString("probudget.number")
                        + r.getBigDecimal("amount").stripTrailingZeros().toPlainString() + r.getBoolean("iseffect"))
                .sorted().collect(Collectors.toList());
    }

    /** The stored controls hold their start amounts plus k times the bill's. */
    private void assertControls(int k) {
        // The controls are reloaded so the stored values are read rather than the in-memory
        // objects.
        DynamicObject c = reload(ctrl), y = reload(yctrl);
        // With k=1, total occupy is 100+50=150; with k=0 it must be back at 100.
        eq(100 + 50 * k, c.get("toccupyamt"));
        eq(10 + 5 * k, c.get("tusageamt"));
        eq(7 + 5 * k, y.get("yusageamt"));
        for (int i = 0; i < 4; i++) {
            DynamicObject d = c.getDynamicObjectCollection("tbudgetctrldetail").get(i);
            eq(1 + OCC[i] * k, d.get("occupyamt"));
            eq(2 + USE[i] * k, d.get("usageamt"));
            // The year detail starts at 3 and only ever grows by the use amount.
            eq(3 + USE[i] * k, y.getDynamicObjectCollection("ybudgetctrldetail").get(i).get("usageamt"));
        }
    }

    @Test
    void checkProjectRefusesInitBillNoControlOrNoValidOutBudget() {
        setUp();
        FormView view = new FormView("budget_data_init");
        // A null project passes and adds no tip.
        assertTrue(BudgetDataInitHelper.checkProject(null, view));
        assertTrue(BudgetDataInitHelper.checkProject(project, view));
        // noCtrl has a valid budget but no total control; noBudget has a control, but its budgets
        // are either invalid or of source type 1.
        DynamicObject noCtrl = save("bd_project", "name", "N");
        save("pmas_budget", "project", noCtrl, "isvalid", true, "sourcetype", "0");
        DynamicObject noBudget = save("bd_project", "name", "M");
        save("pmas_totalbudgetctrl", "tproject", noBudget);
        save("pmas_budget", "project", noBudget, "isvalid", false, "sourcetype", "0");
        save("pmas_budget", "project", noBudget, "isvalid", true, "sourcetype", "1");
        assertFalse(BudgetDataInitHelper.checkProject(noCtrl, view));
        assertFalse(BudgetDataInitHelper.checkProject(noBudget, view));
        // Once an init bill exists for the project, the same project that passed above is refused
        // with HAS_INIT.
        save("budget_data_init", "project", project);
        assertFalse(BudgetDataInitHelper.checkProject(project, view));
        assertEquals(Arrays.asList(NO_BUDGET, NO_BUDGET, HAS_INIT), view.getTips());
    }

    @Test
    void loadDataByProjectFillsHeaderAndMappedTreeAndNullClears() {
        setUp();
        FormView view = new FormView("budget_data_init");
        IDataModel m = view.getModel();
        // A stray row is added before loading; finding exactly four rows afterwards proves the
        // load replaces the rows instead of appending to them.
        m.createNewEntryRow("treeentryentity");
        BudgetDataInitHelper.loadDataByProject(project, view);
        // 1200 can only come from proappamt and 600 only from totalyearamt; the two values of 1000
        // match both tbudgetamt and totalamount.
        eq(1200, m.getValue("projcetbugamt"));
        eq(1000, m.getValue("prooutbudgetsumamt"));
        eq(600, m.getValue("proyearbudgetamt"));
        eq(1000, m.getValue("outamount"));
        assertEquals(date("2026-03-31"), m.getValue("year"));
        assertEquals("plan", m.getValue("budgetstage"));
        DynamicObjectCollection rows = m.getEntryEntity("treeentryentity");
        assertEquals(4, rows.size());
        for (int i = 0; i < 4; i++) {
            DynamicObject r = rows.get(i);
            assertEquals(items[i].getPkValue(), r.get("probudgetitem.id"));
            eq(100 + i, r.get("budgetamt"));
            eq(50 + i, r.get("yearbudgetamt"));
            // pid must point at the new id of the mapped parent row, not at the budget's own row
            // id.
            assertEquals(PARENT[i] < 0 ? 0L : rows.get(PARENT[i]).getLong("id"), r.getLong("pid"));
            // Only C and D (rows 2 and 3) are leaves, and only leaf rows are enabled for the init
            // amounts.
            Boolean leaf = i > 1;
            assertEquals(leaf, r.get("leaf"));
            assertEquals(leaf, view.getEnable("entryinitoccupyamt", i));
            assertEquals(leaf, view.getEnable("entryinituseamt", i));
        }
        // A null project resets the amounts to 0, clears the year and empties the tree.
        BudgetDataInitHelper.loadDataByProject(null, view);
        eq(0, m.getValue("projcetbugamt"));
        assertNull(m.getValue("year"));
        assertEquals(0, m.getEntryRowCount("treeentryentity"));
    }

    @Test
    void collectInitAmtRollsLeafAmountUpToEveryAncestor() {
        IDataModel m = typed().getModel();
        for (int i = 0; i < 4; i++) {
            eq(OCC[i], m.getValue("entryinitoccupyamt", i));
            eq(USE[i], m.getValue("entryinituseamt", i));
        }
    }

    @Test
    void autoSumInitAmountSumsLeafRows() {
        IDataModel m = typed().getModel();
        // The header totals equal the sums over the leaf rows C and D.
        eq(50, m.getValue("initoccupyamt"));
        eq(5, m.getValue("inituseamt"));
    }

    @Test
    void updateBudgetCtrlAddsAndTakesBackAndVoidsRecords() {
        // The form's data entity is saved as the init bill that updateBudgetCtrl posts.
        DynamicObject bill = save(typed().getModel().getDataEntity());
        // Posting writes an occupy record for all four rows and a use record only for A and D,
        // since B and C have a use amount of 0.
        BudgetDataInitHelper.updateBudgetCtrl(bill, true);
        assertControls(1);
        assertEquals(Arrays.asList("occupyA50true", "occupyB30true", "occupyC30true", "occupyD20true", "useA5true", "useD5true"), records(bill));
        // Taking back returns the controls to their start amounts and keeps the same records, now
        // marked as not in effect.
        BudgetDataInitHelper.updateBudgetCtrl(bill, false);
        assertControls(0);
        assertEquals(Arrays.asList("occupyA50false", "occupyB30false", "occupyC30false", "occupyD20false", "useA5false", "useD5false"), records(bill));
    }

    @Test
    void updateBudgetCtrlWithoutYearControlOfBillYearWritesNoRecords() {
        DynamicObject bill = typed().getModel().getDataEntity();
        // The bill's year is moved to 2025, for which no year control exists.
        bill.set("year", date("2025-06-30"));
        save(bill);
        BudgetDataInitHelper.updateBudgetCtrl(bill, true);
        // Total use still rises by 5 to 15, while the year use stays at 7 and no records are
        // written at all.
        eq(15, reload(ctrl).get("tusageamt"));
        eq(7, reload(yctrl).get("yusageamt"));
        assertEquals(0, records(bill).size());
    }
}
