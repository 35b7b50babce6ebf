/*
 * Tests ProCostAllocationHelper by saving a project with budget items B0 to B3 and cost items,
 * running autoFetch on an allocation form view and flattening the detail rows into sorted strings
 * that are compared with NEW and OLD. There are two setups: newProject draws sources from budget
 * execution records after a data-init bill, and oldProject draws them from perform rows written by
 * a cost split bill. Each setup starts with items(), which replaces project, dim, items and view,
 * so one test can run both setups in turn. alloc saves earlier allocations, and their checked
 * splits reduce what is left to allocate.
 */
package kd.pmgt.pmco.business.helper;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.*;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import org.apache.commons.lang3.StringUtils;
import org.junit.jupiter.api.Test;

class ProCostAllocationHelperTest {
    /**
     * Each row gives budget item, cost item, cost amount and row colour, then its sources as item,
     * number, amount, already split and left. B1's 150 is the 120 left on init record I (200 − 80)
     * plus the 30 of M. L, dated tomorrow, falls after the period, and B3 is missing because its
     * 40 are fully split.
     */
    static final String NEW = "B0,null,100,#ffffff[B0,I,100,0,100]|B1,C1,150,#ffffff[B1,I,200,80,120, B1,M,30,0,30]|B2,C2,300,#ff0000[B2,I,300,0,300]";
    /**
     * Same shape for the split-bill setup: B1 has only the S row with 120 left, because the 70
     * perform row audited tomorrow lies after the period.
     */
    static final String OLD = "B0,null,100,#ffffff[B0,S,100,0,100]|B1,C1,120,#ffffff[B1,S,200,80,120]|B2,C2,300,#ff0000[B2,S,300,0,300]";
    static final String DAY = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    /**
     * One day (86,400,000 ms) after now, so anything dated LATER falls after a period ending
     * today.
     */
    static final Date LATER = new Date(System.currentTimeMillis() + 86400000L);
    /**
     * Use or cost amounts for B0 to B3; B3's 40 is later split in full by a checked allocation.
     */
    static final int[] AMT = {100, 200, 300, 40};
    /**
     * Set by items() and the setups, then read by cost, alloc, record and perform; bill is the
     * source bill that openOtherView is expected to open.
     */
    DynamicObject project, dim, bill;
    DynamicObject[] items = new DynamicObject[4];
    FormView view;

    static DynamicObject s(String entity, Object... fields) {
        return TestData.save(entity, fields);
    }

    /** B0 no cost item (one of another dimension), B1 one, B2 two, B3 none; a view on the project, dimension and a period ending today. */
    IDataModel items() {
        project = s("bd_project", "name", "P");
        dim = s("pmbs_costdimension");
        for (int i = 0; i < 4; i++) {
            items[i] = s("pmas_projectbudget", "name", "B" + i, "project", project, "sourcetype", "0");
        }
        // B0's only cost item lies in another dimension, so its rows show no cost item; B2 has two
        // items in dim, which makes its row red.
        cost(0, s("pmbs_costdimension"));
        cost(1, dim);
        cost(2, dim);
        cost(2, dim);
        view = new FormView("pmco_procostallocation");
        IDataModel m = view.getModel();
        m.setValue("project", project);
        m.setValue("costdimension", dim);
        m.setValue("period", s("bd_period", "enddate", TestData.date(DAY)));
        return m;
    }

    void cost(int i, DynamicObject d) {
        s("pmbs_costitem", "name", "C" + i, "costdimension", d, "project", project, "probudget", items[i]);
    }

    /**
     * Saves an allocation with one detail row on item i and one source row pointing at sourceId
     * with the given split; a status of C counts against what is left, while a status of A does
     * not (see the last test).
     */
    void alloc(String status, int i, Object sourceId, int split) {
        DynamicObject a = TestData.create("pmco_procostallocation", "billstatus", status, "project", project, "costdimension", dim);
        DynamicObject d = a.getDynamicObjectCollection("procostalldetail").addNew();
        d.set("probudget", items[i]);
        d = d.getDynamicObjectCollection("costsourceentity").addNew();
        d.set("sourceid", sourceId);
        d.set("sourcesplitcost", split);
        TestData.save(a);
    }

    /** Use records from a saved init bill (with occupy records beside), an end-day and a later record on B1, checked splits of B1 and all of B3. */
    void newProject() {
        items();
        s("pmas_totalbudgetctrl", "tproject", project);
        s("pmas_ybudgetctrl", "yproject", project, "ybudgettype", "0", "yyear", new Date());
        bill = TestData.create("budget_data_init", "billno", "I", "project", project, "year", new Date());
        for (int i = 0; i < 4; i++) {
            DynamicObject r = bill.getDynamicObjectCollection("treeentryentity").addNew();
            r.set("probudgetitem", items[i]);
            r.set("entryinituseamt", AMT[i]);
            // Every item gets an occupy amount of 7, yet NEW shows only the use amounts, so occupy
            // amounts are expected never to become sources.
            r.set("entryinitoccupyamt", 7);
        }
        TestData.save(bill);
        // record() loads the init use records by item and by optype use, so this must run before
        // the allocations below.
        BudgetDataInitHelper.updateBudgetCtrl(bill, true);
        // Arguments are evaluated first, so M and L are saved before this checked allocation
        // splits 80 of B1's init record, leaving 120.
        alloc("C", 1, record(1, TestData.date(DAY)), 80);
        // Splitting all 40 of B3 leaves nothing, so no B3 row is expected.
        alloc("C", 3, record(3, null), 40);
    }

    /** The id of the item's init use record; with a date, first saves on the item an occupy-and-use record M (30) that day and a use record L (9) tomorrow. */
    Object record(int i, Date bizdate) {
        QFilter f = new QFilter("probudget", "=", items[i].getPkValue()).and("optype", "=", "use");
        // The id is read before M and L are saved, so [0] is the init use record and cannot be L,
        // which also has optype use.
        Object id = BusinessDataServiceHelper.load("pmas_budgetexerecord", "id", f.toArray())[0].getPkValue();
        if (bizdate != null) {
            s("pmas_budgetexerecord", "optype", "occupyanduse", "controltype", "exec", "opaction", "execoperation", "iseffect", true,
                    "project", project, "probudget", items[i], "amount", 30, "bizdate", bizdate, "billno", "M");
            s("pmas_budgetexerecord", "optype", "use", "controltype", "exec", "opaction", "execoperation", "iseffect", true,
                    "project", project, "probudget", items[i], "amount", 9, "bizdate", LATER, "billno", "L");
        }
        return id;
    }

    /** Perform rows from a split bill submitted and audited today, a later one on B1, checked splits of B1 and all of B3. */
    void oldProject() {
        items();
        // On audit, updateProBudget stores the current user as auditor (see
        // ProCostSplitBudgetHelperTest), so a saved user is set first.
        RequestContext.get().setCurrUserId((Long) s("bos_user").getPkValue());
        bill = TestData.create("pmco_procostsplit", "billno", "S", "project", project);
        for (int i = 0; i < 4; i++) {
            DynamicObject r = bill.getDynamicObjectCollection("procostsplitentry").addNew();
            r.set("budgetitem", items[i]);
            r.set("needupdatebudget", true);
            r.set("costamt", AMT[i]);
        }
        TestData.save(bill);
        // Submit writes each item's perform row in status B, and audit turns it to C dated today;
        // only then does the row count as checked.
        ProCostSplitBudgetHelper.updateProBudget(bill, "submit");
        ProCostSplitBudgetHelper.updateProBudget(bill, "audit");
        // A 70 perform row on B1 audited tomorrow, which is expected to be left out because it
        // falls after the period.
        perform(1, "pmco_procostsplit", LATER);
        // perform returns the first perform row, which is the split bill's, because the later row
        // was appended after it.
        alloc("C", 1, perform(1, null, null), 80);
        alloc("C", 3, perform(3, null, null), 40);
    }

    /** Adds a checked perform row of that form when one is given; gives the split bill's row id. */
    Object perform(int i, String form, Date audit) {
        DynamicObject b = TestData.reload(items[i]);
        if (form != null) {
            DynamicObject r = b.getDynamicObjectCollection("performentry").addNew();
            r.set("billtype", TestData.create("bos_formmeta", "id", form));
            r.set("billamt", 70);
            r.set("performamttype", "other");
            r.set("billstatus", "C");
            r.set("billauditdate", audit);
            TestData.save(b);
        }
        return b.getDynamicObjectCollection("performentry").get(0).getPkValue();
    }

    String fetch() {
        ProCostAllocationHelper.autoFetch(view);
        EntryGrid g = view.getControl("procostalldetail");
        List<String> rows = new ArrayList<>();
        for (DynamicObject r : view.getModel().getEntryEntity("procostalldetail")) {
            List<String> sources = new ArrayList<>();
            for (DynamicObject c : r.getDynamicObjectCollection("costsourceentity")) {
                sources.add(c.get("sourcebudget.name") + "," + c.get("sourcenumber") + "," + c.get("sourceamount") + ","
                        + c.get("sourcesplitedcost") + "," + c.get("sourcesplitcost"));
            }
            // Sources and rows are sorted so that the comparison does not depend on the order in
            // which autoFetch writes them.
            Collections.sort(sources);
            // The colour is read by the row's index in the model before sorting, so it stays with
            // its own row.
            rows.add(r.get("probudget.name") + "," + r.get("costitem.name") + "," + r.get("costamount") + ","
                    + g.getRowBackcolor(rows.size()) + sources);
        }
        // autoFetch is expected to select the first row whenever it writes rows, and to select
        // nothing otherwise.
        assertArrayEquals(rows.isEmpty() ? new int[0] : new int[]{0}, g.getSelectRows());
        Collections.sort(rows);
        return String.join("|", rows);
    }

    @Test
    void autoFetchNewControl() {
        newProject();
        assertEquals(NEW, fetch());
        assertEquals("[]", view.getTips().toString());
    }

    @Test
    void autoFetchOldControlTipAndNoProject() {
        oldProject();
        assertEquals(OLD, fetch());
        assertEquals("[]", view.getTips().toString());
        // A project with no budget data gives no rows and a tip that nothing was found for it;
        // with no project at all, there are neither rows nor a tip.
        view = new FormView("pmco_procostallocation");
        view.getModel().setValue("project", s("bd_project"));
        assertEquals("", fetch());
        assertEquals("[此项目未获取到任何数据，请换其他项目试试。]", view.getTips().toString());
        view = new FormView("pmco_procostallocation");
        assertEquals("", fetch());
        assertEquals("[]", view.getTips().toString());
    }

    /** With no cost dimension rows carry no cost item and are painted white; checked splits of every dimension count. */
    @Test
    void autoFetchAndPaintWithoutCostDimension() {
        newProject();
        view.getModel().setValue("costdimension", null);
        // Without a dimension, B1 and B2 lose their cost item, and B2 is no longer counted as
        // having several items, so it turns white.
        assertEquals(NEW.replace("C1", "null").replace("C2,300,#ff0000", "null,300,#ffffff"), fetch());
        EntryGrid g = view.getControl("procostalldetail");
        // Clearing all three colours shows that loadColorPaint itself paints them white again.
        g.setRowBackcolor(null, new int[]{0, 1, 2});
        ProCostAllocationHelper.loadColorPaint(view);
        assertEquals("#ffffff,#ffffff,#ffffff", g.getRowBackcolor(0) + "," + g.getRowBackcolor(1) + "," + g.getRowBackcolor(2));
        // oldProject builds a new view, so the dimension has to be cleared again.
        oldProject();
        view.getModel().setValue("costdimension", null);
        assertEquals(OLD.replace("C1", "null").replace("C2,300,#ff0000", "null,300,#ffffff"), fetch());
    }

    @Test
    void openOtherView() {
        newProject();
        opens("budget_data_init");
        oldProject();
        opens("pmco_procostsplit");
    }

    void opens(String form) {
        fetch();
        int row = 0;
        // Rows are in model order rather than the sorted order of fetch, so B0's row is found by
        // its budget item id.
        while (!items[0].getPkValue().equals(view.getModel().getEntryRowEntity("procostalldetail", row).get("probudget.id"))) {
            row++;
        }
        ((EntryGrid) view.getControl("procostalldetail")).selectRows(row);
        ProCostAllocationHelper.openOtherView(0, view);
        BillShowParameter p = (BillShowParameter) view.getShownForms().get(0);
        assertEquals(form, p.getFormId());
        assertEquals(bill.getPkValue(), p.getPkId());
        assertEquals(OperationStatus.VIEW, p.getStatus());
        assertEquals(ShowType.MainNewTabPage, p.getOpenStyle().getShowType());
        // Once the source bill is deleted, a second call is expected to open nothing, so only one
        // form stays shown.
        DeleteServiceHelper.delete(form, new QFilter("id", "=", bill.getPkValue()).toArray());
        ProCostAllocationHelper.openOtherView(0, view);
        assertEquals(1, view.getShownForms().size());
    }

    @Test
    void loadColorPaint() {
        IDataModel m = items();
        for (int i : new int[]{0, 2, 1, 3}) {
            // The rows are B0, B2, B1 and one with no item; only B2, with two cost items in dim,
            // is expected to be red.
            m.setValue("probudget", i < 3 ? items[i] : null, m.createNewEntryRow("procostalldetail"));
        }
        ProCostAllocationHelper.loadColorPaint(view);
        EntryGrid g = view.getControl("procostalldetail");
        assertEquals("#ffffff,#ff0000,#ffffff,#ffffff", g.getRowBackcolor(0) + "," + g.getRowBackcolor(1) + "," + g.getRowBackcolor(2) + "," + g.getRowBackcolor(3));
    }

    @Test
    void createPlanName() {
        view = new FormView("pmco_procostallocation");
        String day = new SimpleDateFormat("MMdd").format(new Date());
        String name = StringUtils.repeat('x', 42);
        // 42 characters, plus the four-character suffix and MMdd, make exactly 50, so there is no
        // tip; one more character gives 51, so the last digit of the day is cut and a tip about
        // the limit of 50 appears.
        assertEquals(name + "成本分摊" + day, ProCostAllocationHelper.createPlanName(s("bd_project", "name", name), view));
        assertEquals("[]", view.getTips().toString());
        assertEquals(name + "y成本分摊" + day.substring(0, 3), ProCostAllocationHelper.createPlanName(s("bd_project", "name", name + "y"), view));
        assertEquals("[名称超出了最大长度50，已自动截取。]", view.getTips().toString());
    }

    @Test
    void calculateTotalCostAmt() {
        view = new FormView("pmco_procostallocation");
        IDataModel m = view.getModel();
        m.setValue("costamount", 10, m.createNewEntryRow("procostalldetail"));
        m.setValue("costamount", 2.5, m.createNewEntryRow("procostalldetail"));
        ProCostAllocationHelper.calculateTotalCostAmt(view);
        // compareTo ignores scale, so 12.5 matches whatever scale the stored sum has.
        assertEquals(0, new BigDecimal("12.5").compareTo((BigDecimal) m.getValue("costamountsum")));
    }

    /** Beside the period cut by day in the tests above: a checked allocation perform row is no source; a draft allocation is not subtracted. */
    @Test
    void ownRowsAndDraftsAreNotCounted() {
        oldProject();
        // A checked perform row from an allocation bill, dated today, must not become a source, so
        // B0 stays at 100.
        perform(0, "pmco_procostallocation", new Date());
        // A draft allocation of 50 on B2 leaves its already-split amount at 0.
        alloc("A", 2, perform(2, null, null), 50);
        assertEquals(OLD, fetch());
        newProject();
        // A draft allocation of 60 on B0's init record still leaves 100 on B0.
        alloc("A", 0, record(0, null), 60);
        assertEquals(NEW, fetch());
    }
}
