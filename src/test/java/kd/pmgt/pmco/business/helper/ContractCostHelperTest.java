/*
 * Tests the contract cost helper, which builds cost split rows on a pmco_contractcost form from
 * outgoing contract settlements. base() stores a project, a period ending 2026-03-31, a cost
 * dimension, and a budget item with a cost item linking them. It also stores a contract counted in
 * cost with settle control. st() and line() build settlements and their payment rows, and bill()
 * saves cost bills that have already split settlements. rows() flattens the form's rows and
 * sub-rows into strings, which the tests compare after calling the helper.
 */
package kd.pmgt.pmco.business.helper;

import static kd.pmgt.pmco.business.helper.ContractCostHelper.*;
import static kd.pmgt.pmco.business.helper.TestData.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

class ContractCostHelperTest {

    DynamicObject prj, per, dim, bud, item, con;

    void base() {
        prj = save("bd_project", "name", "P");
        per = save("bd_period", "enddate", date("2026-03-31"));
        dim = save("pmbs_costdimension", "name", "D");
        bud = save("pmas_projectbudget", "project", prj);
        item = save("pmbs_costitem", "project", prj, "costdimension", dim, "probudget", bud);
        con = save("pmct_outcontract", "billno", "C1", "isincost", true, "contractpaycontrol", "settlecontrol");
    }

    /** An unsaved checked outgoing settlement of 1000 ending at the period end, then the overrides. */
    DynamicObject st(String no, Object... kv) {
        // The defaults are a checked outgoing settlement of 1000 for the period, ending at the
        // period's end; kv pairs are applied afterwards, so any default can be replaced, e.g.
        // billstatus A.
        DynamicObject s = create("pmct_outcontract_settle", "billno", no, "project", prj, "period", per, "enddate", per.get("enddate"),
                "paydirection", "out", "billstatus", "C", "contract", con, "settleamount", 1000);
        for (int i = 0; i < kv.length; i += 2) s.set((String) kv[i], kv[i + 1]);
        return s;
    }

    DynamicObject line(DynamicObject s, String payItem, String dir, int amt) {
        DynamicObject l = s.getDynamicObjectCollection("itementry").addNew();
        // Every line saves its own new pay item, with the given name and direction code.
        l.set("payitem", save("pmct_payitem", "name", payItem, "direction", dir));
        l.set("paybudgetitem", bud);
        l.set("amount", amt);
        return l;
    }

    /** Saves a cost bill of the project with rows of settlement, split amount pairs. */
    DynamicObject bill(String status, Object... split) {
        // split holds pairs of settlement and split amount, e.g. bill("C", a, 200, b, 400).
        DynamicObject b = create("pmco_contractcost", "billstatus", status, "project", prj, "period", per, "costdimension", dim);
        for (int i = 0; i < split.length; i += 2) {
            DynamicObject r = b.getDynamicObjectCollection("entryentity").addNew();
            r.set("settleid", ((DynamicObject) split[i]).getPkValue());
            r.set("splitamount", split[i + 1]);
        }
        return save(b);
    }

    FormView view() {
        FormView v = new FormView("pmco_contractcost");
        v.getModel().setValue("project", prj);
        v.getModel().setValue("period", per);
        v.getModel().setValue("costdimension", dim);
        return v;
    }

    static String p(Object o) {
        // Dynamic objects print as their key and decimals without trailing zeros, so 700.00 prints
        // as 700.
        return o instanceof DynamicObject ? "" + ((DynamicObject) o).getPkValue() : o instanceof BigDecimal ? ((BigDecimal) o).stripTrailingZeros().toPlainString() : "" + o;
    }

    /** Each row: number settle/history/split/unsplit [sub-rows: name budget costitem amount]. */
    static List<String> rows(IDataModel m) {
        List<String> out = new ArrayList<>();
        for (DynamicObject r : m.getEntryEntity("entryentity")) {
            StringBuilder b = new StringBuilder(r.getString("settlenumber") + " " + p(r.get("settleamount")) + "/" + p(r.get("settlesplitamount"))
                    + "/" + p(r.get("splitamount")) + "/" + p(r.get("unsplitamount")));
            for (DynamicObject s : r.getDynamicObjectCollection("subentryentity"))
                b.append(" [" + s.get("subsettlenumber") + s.get("listingname") + " " + p(s.get("budgetitem")) + " " + p(s.get("costitem")) + " " + p(s.get("amount")) + "]");
            out.add(b.toString());
        }
        return out;
    }

    @Test
    void judgeConditionTipsFirstMissingAndParamWaivesCostDimension() {
        base();
        FormView v = new FormView("pmco_contractcost");
        IDataModel m = v.getModel();
        // Each failing call adds the tip for the first field still missing: project, then period,
        // then cost dimension.
        assertFalse(judgeCondition(v));
        m.setValue("project", prj);
        assertFalse(judgeCondition(v));
        m.setValue("period", per);
        assertFalse(judgeCondition(v));
        assertEquals(Arrays.asList("请选择项目。", "请选择期间。", "请填写成本维度。"), v.getTips());
        try {
            // With mustinputcostitem set to false for the root org, a missing cost dimension
            // passes; the finally block deletes the parameter again.
            save("pmbs_sysparam", "app", "pmbs", "org", OrgUnitServiceHelper.getRootOrgId(), "paramkey", "mustinputcostitem", "paramvalue", "false");
            assertTrue(judgeCondition(v));
        } finally {
            DeleteServiceHelper.delete("pmbs_sysparam", new QFilter("paramkey", "=", "mustinputcostitem").toArray());
        }
        m.setValue("costdimension", dim);
        assertTrue(judgeCondition(v));
        // The passing calls add no tips, so the count stays at 3.
        assertEquals(3, v.getTips().size());
    }

    @Test
    void loadSettleInfoRowsQualifyingUnsplitSettlements() {
        base();
        DynamicObject own = bill("C");
        // The form is opened on the stored bill; this first load finds nothing and adds the only
        // tip.
        FormView v = new FormView(reload(own));
        loadSettleInfo(v);
        DynamicObject a = st("A");
        line(a, "PA", "03", 1000);
        save(a);
        // The form's own bill splits 50 of A, and that 50 must not count toward A's history.
        own.getDynamicObjectCollection("entryentity").addNew().set("settleid", a.getPkValue());
        own.getDynamicObjectCollection("entryentity").get(0).set("splitamount", 50);
        save(own);
        DynamicObject no = save("pmct_outcontract", "billno", "C2", "isincost", true, "contractpaycontrol", "other");
        // B's 400 is fully split by a later bill, so it gets no row.
        DynamicObject b = save(st("B", "settleamount", 400));
        // U is unchecked, L ends after the period's end, and N's contract uses another pay
        // control; all three are left out.
        save(st("U", "billstatus", "A"));
        save(st("L", "enddate", date("2026-04-01")));
        save(st("N", "contract", no));
        bill("C", a, 200, b, 400);
        bill("C", a, 100);
        bill("A", a, 40);
        IDataModel m = v.getModel();
        loadSettleInfo(v);
        // A's history is 200+100=300 from checked bills; the own bill's 50 and the status-A bill's
        // 40 do not count. That leaves 1000-300=700 to split, all of it on the sub-row of pay item
        // PA.
        assertEquals(Arrays.asList("A 1000/300/700/0 [APA " + p(bud) + " " + p(item) + " 700]"), rows(m));
        assertEquals(p(con), p(m.getValue("contract", 0)));
        assertEquals("C1", m.getValue("contractnumber", 0));
        assertEquals(a.getPkValue(), m.getValue("settleid", 0));
        assertEquals(Arrays.asList("无关联数据。"), v.getTips());
    }

    @Test
    void setCostAmtSumsSplitAmounts() {
        IDataModel m = new FormView("pmco_contractcost").getModel();
        // 700 plus 250.5 must sum to 950.5.
        m.setValue("splitamount", 700, m.createNewEntryRow("entryentity"));
        m.setValue("splitamount", new BigDecimal("250.5"), m.createNewEntryRow("entryentity"));
        setCostAmt(m);
        assertEquals("950.5", p(m.getValue("costamount")));
    }

    @Test
    void calUnSplitAmtOfChangedRow() {
        IDataModel m = new FormView("pmco_contractcost").getModel();
        m.createNewEntryRow("entryentity");
        int r = m.createNewEntryRow("entryentity");
        m.setValue("settleamount", 1000, r);
        m.setValue("settlesplitamount", 300, r);
        m.setValue("splitamount", 500, r);
        // 1000-300-500=200 is written only to row r; row 0 stays at 0.
        calUnSplitAmt(r, m);
        assertEquals("200", p(m.getValue("unsplitamount", r)));
        assertEquals("0", p(m.getValue("unsplitamount", 0)));
    }

    @Test
    void autoGetSplitDataListRulesAndListSubRows() {
        base();
        // isonlist true makes the split data come from the settlement's list entries.
        DynamicObject s = st("S", "isonlist", true);
        // This 500 line is linked from the first list entry and does not show up as a line of its
        // own.
        DynamicObject ref = line(s, "P0", "03", 500);
        line(s, "P1", "01", 20);
        line(s, "P2", "02", 7);
        line(s, "P3", "03", 9);
        // A (+) amount is kept, a (-) amount is negated and an x amount is dropped, so the list
        // gives 100 and -30 and the 999 never appears.
        String[] types = {"(+)", "(-)", "x"};
        for (int i = 0; i < 3; i++) {
            DynamicObject g = s.getDynamicObjectCollection("listmodelentry").addNew();
            g.set("cmptype", types[i]);
            DynamicObject e = g.getDynamicObjectCollection("listentry").addNew();
            e.set("thisamount", new int[]{100, 30, 999}[i]);
            e.set("listingname", "L" + types[i]);
        }
        save(s);
        DynamicObject e = s.getDynamicObjectCollection("listmodelentry").get(0).getDynamicObjectCollection("listentry").get(0);
        // Only the first list entry gets a budget item and a pay item link, so the second prints
        // with a null budget.
        e.set("outbudget", bud);
        e.set("payitemid", ref.getPkValue());
        save(s);
        List<String> got = new ArrayList<>();
        for (DynamicObject l : autoGetSplitData(s)) got.add(p(l.get("thisamount")) + l.get("listingname") + p(l.get("outbudget")));
        String b = p(bud), c = " " + b + " " + p(item) + " ";
        // Of the lines, P1 (direction 01) gives -20, P2 (direction 02) is dropped, P3 (direction
        // 03) gives 9, and P0 is left out as linked; the line names carry a fixed prefix.
        assertEquals(Arrays.asList("100L(+)" + b, "-30L(-)null", "-20支付项：P1" + b, "9支付项：P3" + b), got);
        FormView v = view();
        loadSettleInfo(v);
        // On the form the whole 1000 goes to the first sub-row and every other sub-row gets 0.
        assertEquals(Arrays.asList("S 1000/0/1000/0 [SL(+)" + c + "1000] [SL(-) null null 0] [S支付项：P1" + c + "0] [S支付项：P3" + c + "0]"), rows(v.getModel()));
        s.set("isonlist", false);
        save(s);
        // Once the settlement is no longer on a list, no split data is returned.
        assertNull(autoGetSplitData(s));
    }

    @Test
    void loadSettleInfoConvertsMultiCurrencyByHeaderCurrency() {
        base();
        DynamicObject eur = save("bd_currency", "name", "EUR"), cny = save("bd_currency", "name", "CNY"), t = save("bd_exratetable", "name", "T");
        // The rates take effect in 2020, 2025 and 2099; for a period ending 2026-03-31 the 2025
        // rate of 8 is the one expected.
        for (Object[] r : new Object[][]{{6, "2020-01-01"}, {8, "2025-01-01"}, {9, "2099-01-01"}})
            save("bd_exrate", "exratetable", t, "fromcurrency", eur, "tocurrency", cny, "rate", r[0], "effectdate", date((String) r[1]));
        // A multi-currency settlement of 100 at rate 7; the bill below splits 100 of it.
        DynamicObject mc = save(st("M", "ismulticurrency", true, "currency", eur, "stdcurrency", cny, "exratetable", t, "exchangerate", 7, "settleamount", 100));
        save(st("S", "currency", eur, "stdcurrency", cny, "exchangerate", 7, "settleamount", 100));
        bill("C", mc, 100);
        FormView v = view();
        // header = standard currency: the bill's rate; = original: rate 1 (fully split); other: the table's
        Object[][] cases = {{cny, "M 700/100/600/0,"}, {eur, ""}, {save("bd_currency", "name", "USD"), "M 800/100/700/0,"}};
        for (Object[] k : cases) {
            v.getModel().setValue("currency", k[0]);
            loadSettleInfo(v);
            // S is not multi-currency, so it shows 100 whatever the header currency is.
            assertEquals(k[1] + "S 100/0/100/0", String.join(",", rows(v.getModel())));
        }
    }
}
