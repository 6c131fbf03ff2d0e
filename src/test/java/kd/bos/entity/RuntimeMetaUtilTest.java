/*
 * Checks the field-picker trees that RuntimeMetaUtil builds from TestBill metadata. One form is a
 * nested tree with a node per entity holding its fields. The other is a flat list in which each
 * field node names its parent by id.
 */
package kd.bos.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.entity.tree.TreeNode;

class RuntimeMetaUtilTest {

	private static List<String> ids(List<TreeNode> nodes) {
		return nodes.stream().map(TreeNode::getId).collect(Collectors.toList());
	}

	@Test
	void buildsFieldPickerTree() {
		BillEntityType bill = TestBill.create();
		TreeNode root = RuntimeMetaUtil.buildBillTreeNodes(bill, true, false);
		assertEquals("tb_bill", root.getId());
		assertEquals(List.of("billhead", "entryentity", "subentry"), ids(root.getChildren()));
		TreeNode head = root.getChildren().get(0);
		// remark is listed although it has no column, while material_id, which has no display
		// name, is absent.
		assertEquals(List.of("id", "billno", "amount", "remark", "material"), ids(head.getChildren()));
		// A must-input field's text puts a star after its name, then " - " and the key.
		assertEquals("Bill no* - billno", head.getChildren().get(1).getText());
		// The entry's id and seq keys are prefixed with the entry key, but its own fields are not.
		assertEquals(List.of("entryentity.id", "entryentity.seq", "qty", "note"),
				ids(root.getChildren().get(1).getChildren()));
		// The entry id's text joins the entry name with a fixed label instead of its display name
		// "Id".
		assertEquals("Entry.内码", root.getChildren().get(1).getChildren().get(0).getText());

		List<TreeNode> flat = RuntimeMetaUtil.buildFldTreeNodes(bill, false, true);
		// With the other flags, ids, seq, remark and note drop out, and subentry appears but the
		// link entry does not.
		assertEquals(List.of("billhead", "billno", "amount", "material", "entryentity", "qty", "subentry", "price"),
				ids(flat));
		assertEquals("billhead", flat.get(1).getParentid());
	}

	@Test
	void anEntryWithNoDisplayNameKeepsItsKeyNodes() {
		BillEntityType bill = TestBill.create();
		bill.getAllEntities().get("subentry").setDisplayName(null);
		List<TreeNode> flat = RuntimeMetaUtil.buildFldTreeNodes(bill, true, false);
		// A null entry display name leaves nothing before the " - " separator and the "." prefix.
		assertEquals(" - subentry", flat.get(ids(flat).indexOf("subentry")).getText());
		assertEquals(".内码", flat.get(ids(flat).indexOf("subentry.id")).getText());
	}
}
