/*
 * Tests the budget data relation helper, which ties outgoing settlement bills to budget registers
 * on a budget_data_rel form and posts or returns their amounts through ProjectBudgetServiceImpl.
 * The registers are static, so they are saved once for the class. The instance fields, created in
 * declaration order, build a currency, projects p and q, items i1 and i2, p's total control and
 * bills B1 to B7, with n numbering the bills. view() fills the form rows, and rel() saves and
 * reloads them as the bill the posting methods receive. s() and vals() flatten values into short
 * strings for comparison.
 */
package kd.pmgt.pmco.business.helper;

import static java.util.stream.Collectors.joining;
import static java.util.stream.Collectors.toSet;
import static kd.pmgt.pmco.business.helper.BudgetDataRelHelper.*;
import static kd.pmgt.pmco.business.helper.TestData.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Set;
import java.util.stream.Stream;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.DataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmgt.pmbs.mservice.impl.budget.ProjectBudgetServiceImpl;
import org.junit.jupiter.api.Test;

class BudgetDataRelHelperTest {

    /**
     * The bill type of every register and bill in these tests.
     */
    static final String S = "pmct_outcontract_settle";
    // The service takes the first register of the bill type: REG, saved first. The others serve only as a row's register.
    static final DynamicObject REG = reg("{\"paydirection\":\"1\"}", "project", "project", "amount", "itementry.amount",
            "currency", "currency", "bizdate", "enddate", "budgetitem", "itementry.paybudgetitem",
            "takeoperation", "submit", "execoperation", "audit", "returnandclearoperation", "unaudit");
    /**
     * Has no return operation, so budgetReturn passes over rows that use it.
     */
    static final DynamicObject NO_RETURN = reg(null, "takeoperation", "submit", "execoperation", "audit");
    /**
     * Has no formula and no field rows, so no operation name can be found for it.
     */
    static final DynamicObject BARE = reg(null);

    final ProjectBudgetServiceImpl svc = new ProjectBudgetServiceImpl();
    /**
     * Declaration order matters here: ctrl() needs p, i1 and i2, and bill() needs cur and n.
     */
    final DynamicObject cur = save("bd_currency", "name", "c"), p = save("bd_project", "name", "p"), q = save("bd_project", "name", "q");
    final DynamicObject i1 = save("pmas_projectbudget", "project", p), i2 = save("pmas_projectbudget", "project", p);
    final DynamicObject ctrl = ctrl();
    /**
     * Incremented before each use, so the first bill is B1 ending 2026-03-01; the date pattern
     * holds only up to nine bills.
     */
    int n;
    // b1, b2 pass; b3 other project, b4 other status, b5 fails the formula, b6 sits in the entry, b7 has no register values
    final DynamicObject b1 = bill(p, "C", "1", i1, 100, i2, 50), b2 = bill(p, "C", "1", i1, 30), b3 = bill(q, "C", "1", i1, 1),
            b4 = bill(p, "A", "1", i1, 1), b5 = bill(p, "C", "0", i1, 1), b6 = bill(p, "C", "1", i1, 1), b7 = bill(p, "C", "1");

    static DynamicObject reg(String formula, String... typeNumber) {
        // initstatus C goes with the status of the offered bills; b4, with status A, is never
        // offered.
        DynamicObject r = save("pmbs_budgetregist", "billtype", S, "initstatus", "C", "formulajson", formula);
        // typeNumber holds pairs of field type and field path, e.g. "amount" then
        // "itementry.amount".
        for (int k = 0; k < typeNumber.length; k += 2) {
            save("pmbs_bgcontrolbizreg", "bizunitid", r.getPkValue(), "type", typeNumber[k], "number", typeNumber[k + 1]);
        }
        return r;
    }

    DynamicObject ctrl() {
        // 1000 and 800 come back as projcetbugamt and prooutbudgetsumamt, shown as "1000,800".
        DynamicObject c = create("pmas_totalbudgetctrl", "tproject", p, "proappamt", 1000, "tbudgetamt", 800);
        // The detail rows are in the order i1 then i2, which is the order ctrlAmounts prints them
        // in after the header.
        c.getDynamicObjectCollection("tbudgetctrldetail").addNew().set("budget", i1);
        c.getDynamicObjectCollection("tbudgetctrldetail").addNew().set("budget", i2);
        return save(c);
    }

    DynamicObject bill(DynamicObject project, String status, String direction, Object... itemAmounts) {
        // ++n runs once per bill, so billno, billname and the end date all share the same n.
        DynamicObject b = create(S, "billno", "B" + ++n, "billname", "N" + n, "billstatus", status, "paydirection", direction,
                "project", project, "currency", cur, "enddate", date("2026-03-0" + n));
        // itemAmounts holds pairs of item and amount; b7 is given none and so has no entry rows.
        for (int k = 0; k < itemAmounts.length; k += 2) {
            DynamicObject row = b.getDynamicObjectCollection("itementry").addNew();
            row.set("paybudgetitem", itemAmounts[k]);
            row.set("amount", itemAmounts[k + 1]);
        }
        return save(b);
    }

    /** A budget_data_rel form of project p with a row (register, bill) per pair. */
    FormView view(DynamicObject... registerBills) {
        FormView v = new FormView("budget_data_rel");
        DataModel m = v.getModel();
        m.setValue("project", p);
        for (int k = 0; k < registerBills.length; k += 2) {
            int r = m.createNewEntryRow("entryentity");
            m.setValue("budgetregist", registerBills[k], r);
            m.setValue("billtype", S, r);
            // A null bill leaves the row's bill key empty, for selectBill to fill.
            m.setValue("entrybillpk", registerBills[k + 1] == null ? null : registerBills[k + 1].getPkValue(), r);
        }
        return v;
    }

    /** The bill as the form saved it. */
    DynamicObject rel(DynamicObject... registerBills) {
        // Saving and then reloading gives the posting methods the stored bill rather than the
        // form's object.
        return reload(save(view(registerBills).getModel().getDataEntity()));
    }

    static String s(Object o) {
        // The output is normalised: BigDecimal values lose trailing zeros, dates become
        // yyyy-MM-dd, dynamic objects become their key, and null becomes "null".
        if (o instanceof BigDecimal) {
            return ((BigDecimal) o).stripTrailingZeros().toPlainString();
        }
        if (o instanceof Collection) {
            // Duplicates are dropped, so a list naming p twice prints p's key once; an empty list
            // prints "".
            return ((Collection<?>) o).stream().map(BudgetDataRelHelperTest::s).distinct().collect(joining("/"));
        }
        return o instanceof Date ? new SimpleDateFormat("yyyy-MM-dd").format(o)
                : String.valueOf(o instanceof DynamicObject ? ((DynamicObject) o).getPkValue() : o);
    }

    /** The fields' values, of the header (row -1) or a row. */
    static String vals(DataModel m, int row, String keys) {
        // Row -1 reads the header field; any other row reads that entry row.
        return Stream.of(keys.split(",")).map(k -> s(row < 0 ? m.getValue(k) : m.getValue(k, row))).collect(joining(","));
    }

    /** Occupied and used amounts of the control table, then of its detail rows for i1 and i2. */
    String ctrlAmounts() {
        DynamicObject c = reload(ctrl);
        // The output is "occupy,use" for the control, then for i1 and i2, joined by "|", e.g.
        // "0,180|0,130|0,50".
        return Stream.concat(Stream.of(c), c.getDynamicObjectCollection("tbudgetctrldetail").stream())
                .map(d -> s(d.get(d == c ? "toccupyamt" : "occupyamt")) + "," + s(d.get(d == c ? "tusageamt" : "usageamt")))
                .collect(joining("|"));
    }

    String records() {
        // Only records of B1 and B2 are read, with billid matched as a string.
        QFilter f = new QFilter("billid", "in", Arrays.asList(b1.getPkValue().toString(), b2.getPkValue().toString()));
        // Each record is printed as billno:type:amount:effect:mark and separated by spaces, in the
        // order the query returns them.
        return QueryServiceHelper.query("pmas_budgetexerecord", "", f.toArray()).stream().map(r -> r.getString("billno") + ":"
                + r.getString("optype") + ":" + s(r.get("amount")) + ":" + r.getBoolean("iseffect") + ":" + r.get("bizbillmark"))
                .collect(joining(" "));
    }

    Set<Object> offered(FormView v) {
        // The filters of the first list the form showed are run against the bill table, which
        // yields the set of bills that list would offer.
        QFilter[] filters = ((ListShowParameter) v.getShownForms().get(0)).getListFilterParameter().getQFilters().toArray(new QFilter[0]);
        return QueryServiceHelper.query(S, "id", filters).stream().map(DynamicObject::getPkValue).collect(toSet());
    }

    static Set<Object> ids(DynamicObject... bills) {
        return Stream.of(bills).map(DynamicObject::getPkValue).collect(toSet());
    }

    @Test
    void checkProjectRefusesProjectOffNewControl() {
        FormView v = new FormView("budget_data_rel");
        // A null project passes; p has a total control; q has none and is refused with one tip.
        assertTrue(checkProject(null, v));
        assertTrue(checkProject(p, v));
        assertEquals(0, v.getTips().size());
        assertFalse(checkProject(q, v));
        assertEquals(Arrays.asList("项目尚未编制预算，无法初始化。"), v.getTips());
    }

    @Test
    void loadDataByProjectFillsHeaderByYear() {
        // This is the only budget that is both valid and of source type 0; it falls in 2026.
        save("pmas_budget", "project", p, "isvalid", true, "sourcetype", "0", "year", date("2026-01-01"), "budgetstage", "s",
                "totalyearamt", 300, "totalamount", 700);
        save("pmas_budget", "project", p, "isvalid", false, "sourcetype", "0", "year", date("2025-01-01"), "totalyearamt", 9);
        save("pmas_budget", "project", p, "isvalid", true, "sourcetype", "1", "year", date("2025-01-01"), "totalyearamt", 9);
        FormView v = view(REG, b1);
        DataModel m = v.getModel();
        String head = "projcetbugamt,prooutbudgetsumamt,budgetstage,proyearbudgetamt,outamount,occupyamt,useamt";
        // occupyamt is set first to prove the load resets it to 0; the form's year in 2026 picks
        // the 2026 budget.
        m.setValue("occupyamt", 5);
        m.setValue("year", date("2026-06-01"));
        loadDataByProject(p, v);
        assertEquals("1000,800,s,300,700,0,0", vals(m, -1, head));
        // Loading the project empties the entry rows that view() added.
        assertEquals(0, m.getEntryRowCount("entryentity"));
        // 2025 has only invalid or source-type-1 budgets, so the year fields come back empty and 0
        // while the control amounts stay.
        m.setValue("year", date("2025-06-01"));
        loadDataByProject(p, v);
        assertEquals("1000,800,null,0,0,0,0", vals(m, -1, head));
        // The 2026 budget is loaded again first, so the null-year case starts from filled year
        // fields.
        m.setValue("year", date("2026-06-01"));
        loadDataByProject(p, v);
        m.setValue("year", null);
        loadDataByProject(p, v);
        assertEquals("1000,800,null,0,0,0,0", vals(m, -1, head));
        loadDataByProject(null, v);
        assertEquals("0,0,null,0,0,0,0", vals(m, -1, head));
    }

    @Test
    void autoSumAmountByControlTarget() {
        FormView v = view(REG, b1, REG, b2, REG, b3);
        DataModel m = v.getModel();
        // The rows get 100 for use, 50 for occupy and 25 with no target; the row without a target
        // counts toward both totals, giving 50+25=75 and 100+25=125.
        String[] targets = {"use", "occupy", null};
        for (int r = 0; r < 3; r++) {
            m.setValue("controltarget", targets[r], r);
            m.setValue("amt", 100 >> r, r);
        }
        autoSumAmount(v);
        assertEquals("75,125", vals(m, -1, "occupyamt,useamt"));
    }

    @Test
    void clickBillOffersRegisteredBillsOfTheProject() {
        // Row 0 is empty and row 1 already holds b6.
        FormView v = view(REG, null, REG, b6);
        IFormPlugin plugin = new IFormPlugin() {
        };
        clickBill(v, plugin);
        ListShowParameter list = (ListShowParameter) v.getShownForms().get(0);
        assertEquals(S, list.getFormId());
        assertTrue(list.isMultiSelect());
        assertSame(plugin, list.getCloseCallBack().getPlugin());
        assertEquals("entry_bill_no_select", list.getCloseCallBack().getActionId());
        // Only B1 and B2 are left once the filters and b6 in the entry are taken out.
        assertEquals(ids(b1, b2), offered(v));
    }

    @Test
    void selectBillFillsCurrentAndInsertedRows() {
        FormView v = view(REG, b6, REG, null);
        // Row 1 is the empty one; the first chosen bill fills it and the second is inserted after
        // it.
        v.<EntryGrid>getControl("entryentity").selectRows(1);
        selectBill(new ClosedCallBackEvent(new ListSelectedRowCollection(Arrays.asList(
                new ListSelectedRow(b1.getPkValue(), "B1"), new ListSelectedRow(b2.getPkValue(), "B2")))), v);
        DataModel m = v.getModel();
        // billtype of an inserted row is left to the plug-in's change event on budgetregist (none runs here)
        String row = "budgetregist,entrybillpk,entrybillno,entrybillname,entrycurrency,amt,billprojectlist,entrydate";
        String same = s(REG) + ",";
        String common = "," + s(cur) + ",";
        assertEquals(3, m.getEntryRowCount("entryentity"));
        assertEquals(b6.getPkValue(), m.getValue("entrybillpk", 0));
        // amt 150 is B1's 100 plus 50 over its two item rows; the date is B1's end date.
        assertEquals(same + s(b1) + ",B1,N1" + common + "150," + s(p) + ",2026-03-01", vals(m, 1, row));
        assertEquals(same + s(b2) + ",B2,N2" + common + "30," + s(p) + ",2026-03-02", vals(m, 2, row));
        // The page cache is expected to be empty once the selection is done.
        assertTrue(v.getPageCache().isEmpty());
        // bills whose register values name no project fill current and inserted rows with no projects
        Object none = bill(null, "C", "1", i1, 20).getPkValue();
        v = view(REG, null);
        // The same bill is chosen twice, so both the current row and an inserted row are filled
        // from it.
        selectBill(new ClosedCallBackEvent(new ListSelectedRowCollection(Arrays.asList(
                new ListSelectedRow(none, "B8"), new ListSelectedRow(none, "B8")))), v);
        // Each row gets B8's amount of 20 and an empty project list, which prints as nothing after
        // the comma.
        assertEquals("20,|20,", vals(v.getModel(), 0, "amt,billprojectlist") + "|" + vals(v.getModel(), 1, "amt,billprojectlist"));
    }

    @Test
    void linkClickBillOpensRowBillReadOnly() {
        FormView v = view(REG, b6, REG, b2);
        // The click names row 1, which holds b2.
        linkClickBill(new HyperLinkClickEvent(1), v);
        BillShowParameter shown = (BillShowParameter) v.getShownForms().get(0);
        assertEquals(S, shown.getFormId());
        assertEquals(b2.getPkValue(), shown.getPkId());
        assertEquals(OperationStatus.VIEW, shown.getStatus());
        assertEquals(ShowType.MainNewTabPage, shown.getOpenStyle().getShowType());
    }

    @Test
    void budgetTakeAndExecUsesBillsBudget() {
        // B1's 100+50 and B2's 30 end up as use: 180 in total, 130 on i1 and 50 on i2. The occupy
        // records are stored as not in effect and the use records as in effect, each marked with
        // the bill type.
        budgetTakeAndExec(svc, rel(REG, b1, REG, b2));
        assertEquals("0,180|0,130|0,50", ctrlAmounts());
        assertEquals("B1:occupy:100:false:" + S + " B1:occupy:50:false:" + S + " B1:use:100:true:" + S + " B1:use:50:true:" + S
                + " B2:occupy:30:false:" + S + " B2:use:30:true:" + S, records());
    }

    @Test
    void budgetReturnSkipsRowWithoutReturnOperation() {
        // B2's row uses NO_RETURN, so its posting cannot be returned.
        DynamicObject rel = rel(REG, b1, NO_RETURN, b2);
        budgetTakeAndExec(svc, rel);
        // Only B1 is returned: its records disappear, and the amounts fall back to B2's 30 on the
        // total and on i1.
        budgetReturn(svc, rel);
        assertEquals("0,30|0,30|0,0", ctrlAmounts());
        assertEquals("B2:occupy:30:false:" + S + " B2:use:30:true:" + S, records());
    }

    @Test
    void registerWithoutRowsGivesNoOperation() {
        assertNull(getExecuteOperationName(BARE, "takeoperation"));
        // With no operation name, posting leaves the control at 0 and writes no records.
        budgetTakeAndExec(svc, rel(BARE, b1));
        assertEquals("0,0|0,0|0,0", ctrlAmounts());
        assertEquals("", records());
    }

    @Test
    void formulaBlankOrOnReference() {
        // The expected set is the one REG gives plus b5, whose direction 0 a blank formula no
        // longer excludes.
        FormView v = view(BARE, null, REG, b6);
        clickBill(v, null);
        assertEquals(ids(b1, b2, b5), offered(v));
        // The formula asks for direction 0 and names p's key as the project, so only b5 passes.
        v = view(reg("{\"paydirection\":\"0\",\"project\":" + p.getPkValue() + "}"), null);
        clickBill(v, null);
        assertEquals(ids(b5), offered(v));
    }
}
