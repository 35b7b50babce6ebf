/*
 * Runs the budget data init form end to end on the platform runtime. It saves a project, three
 * budget items and a valid out budget whose tree has one parent row over two children, together
 * with a total and a yearly budget control that list the same items. It then opens the form, loads
 * the project, and types init occupied and used amounts into two tree rows, rolling each up. It
 * saves the bill, applies it to the budget control, and prints the tree, the header totals, the
 * reloaded control and the execution records written for the bill.
 */
package kd.pmgt.pmco.example;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormView;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmco.business.helper.BudgetDataInitHelper;

/**
 * Plays the host for the budget data init form on the in-memory platform stand-in: saves a project
 * with its budget and budget control, opens the form, types init amounts into the leaves, saves the
 * bill and applies it to the budget control, then prints what the form and the tables show.
 */
public class BudgetDataInitExample {

    public static void main(String[] args) {
        Date year = new Date();
        DynamicObject project = save("bd_project", "number", "P-001", "name", "Riverside office");
        DynamicObject[] items = new DynamicObject[3];
        String[] names = {"Construction", "Foundation", "Structure"};
        for (int i = 0; i < items.length; i++) {
            // Each item gets source type "0", the value of BudgetSourceTypeEnum.OUT.
            items[i] = save("pmas_projectbudget", "number", "B-00" + (i + 1), "name", names[i], "project", project, "sourcetype", "0");
        }
        // A valid out budget: one parent row over two child rows.
        DynamicObject budget = create("pmas_budget", "project", project, "isvalid", true, "sourcetype", "0", "year", year,
                "budgetstage", "plan", "totalyearamt", 600, "totalamount", 1000);
        // The row ids are generated before any row exists so each child row can point its pid at
        // the first row's id.
        long[] rowIds = DB.genLongIds("t_pmas_budgetentry", items.length);
        DynamicObject control = create("pmas_totalbudgetctrl", "tproject", project, "proappamt", 1200, "tbudgetamt", 1000);
        DynamicObject yearControl = create("pmas_ybudgetctrl", "yproject", project, "ybudgettype", "0", "yyear", year);
        // The parent amount equals the sum of its children, 400 + 600 = 1000, which is also the
        // budget's totalamount and the control's tbudgetamt.
        int[] amounts = {1000, 400, 600};
        for (int i = 0; i < items.length; i++) {
            DynamicObject row = budget.getDynamicObjectCollection("treeentryentity").addNew();
            row.set("id", rowIds[i]);
            row.set("seq", i + 1);
            // A pid of 0 marks the first row as the root, and the other two rows hang under it.
            row.set("pid", i == 0 ? 0L : rowIds[0]);
            row.set("projectbudgetitem", items[i]);
            row.set("itemtotalamount", amounts[i]);
            row.set("budgetamount", amounts[i]);
            // Each item also gets a detail row in both controls, so that later control updates can
            // find the row by its budget item.
            control.getDynamicObjectCollection("tbudgetctrldetail").addNew().set("budget", items[i]);
            yearControl.getDynamicObjectCollection("ybudgetctrldetail").addNew().set("budget", items[i]);
        }
        // The budget and both controls are saved together only after all their rows have been
        // added.
        SaveServiceHelper.save(new DynamicObject[]{budget, control, yearControl});

        FormView view = new FormView("budget_data_init");
        IDataModel model = view.getModel();
        // The check is printed before the project is set on the model.
        System.out.println("checkProject: " + BudgetDataInitHelper.checkProject(project, view));
        model.setValue("project", project);
        BudgetDataInitHelper.loadDataByProject(project, view);

        TreeEntryGrid tree = view.getControl("treeentryentity");
        // Each entry is {row index, init occupied, init used}, so indexes 1 and 2 address the
        // second and third rows of the loaded tree.
        int[][] typed = {{1, 100, 30}, {2, 200, 50}};
        for (int[] row : typed) {
            model.setValue("entryinitoccupyamt", row[1], row[0]);
            model.setValue("entryinituseamt", row[2], row[0]);
            // The row is selected before the init amounts are collected for both amount fields.
            tree.selectRows(row[0]);
            BudgetDataInitHelper.collectInitAmt("entryinitoccupyamt", view);
            BudgetDataInitHelper.collectInitAmt("entryinituseamt", view);
        }
        // The header sums run once, after every typed row has been collected.
        BudgetDataInitHelper.autoSumInitAmount(view);

        DynamicObject bill = model.getDataEntity();
        bill.set("billno", "INIT-001");
        // The bill is saved before it is applied, and its primary key is later used to find the
        // execution records.
        SaveServiceHelper.save(new DynamicObject[]{bill});
        BudgetDataInitHelper.updateBudgetCtrl(bill, true);

        System.out.println("Tree rows (item, leaf, init occupied, init used):");
        for (DynamicObject row : model.getEntryEntity("treeentryentity")) {
            System.out.printf("  %-12s %-5s %8s %8s%n", row.getString("probudgetitem.name"), row.getBoolean("leaf"),
                    row.getBigDecimal("entryinitoccupyamt"), row.getBigDecimal("entryinituseamt"));
        }
        System.out.println("Header: init occupied " + model.getValue("initoccupyamt") + ", init used " + model.getValue("inituseamt"));
        // The control is reloaded from storage so the printout shows the saved amounts rather than
        // the object that was saved earlier.
        control = BusinessDataServiceHelper.loadSingle(control.getPkValue(), "pmas_totalbudgetctrl");
        System.out.println("Budget control: occupied " + control.getBigDecimal("toccupyamt") + ", used " + control.getBigDecimal("tusageamt"));
        for (DynamicObject detail : control.getDynamicObjectCollection("tbudgetctrldetail")) {
            System.out.printf("  %-12s occupied %8s, used %8s%n", detail.getString("budget.name"), detail.getBigDecimal("occupyamt"), detail.getBigDecimal("usageamt"));
        }
        System.out.println("Execution records:");
        // Execution records store billid as a string, so the filter compares against the key's
        // string form.
        QFilter billFilter = new QFilter("billid", "=", bill.getPkValue().toString());
        for (DynamicObject record : BusinessDataServiceHelper.load("pmas_budgetexerecord", "", billFilter.toArray())) {
            System.out.printf("  %-6s %-12s %8s effective %s%n", record.getString("optype"), record.getString("probudget.name"),
                    record.getBigDecimal("amount"), record.getBoolean("iseffect"));
        }
    }

    /**
     * fieldValues alternates a field name and its value. An odd count throws
     * ArrayIndexOutOfBoundsException on the last name, and a name that is not a String throws
     * ClassCastException.
     */
    private static DynamicObject create(String entity, Object... fieldValues) {
        DynamicObject object = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        for (int i = 0; i < fieldValues.length; i += 2) {
            object.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        return object;
    }

    /**
     * Builds the object with create, persists it on its own, and returns that same instance.
     */
    private static DynamicObject save(String entity, Object... fieldValues) {
        DynamicObject object = create(entity, fieldValues);
        SaveServiceHelper.save(new DynamicObject[]{object});
        return object;
    }
}
