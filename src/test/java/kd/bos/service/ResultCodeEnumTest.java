/*
 * Checks that ResultCodeEnum constants report their success flag, code, message and name, and that
 * EnumBillStatus resolves a constant by name. It also checks that EnumBillStatus declares its
 * constants in the order A, B, C, D, Z.
 */
package kd.bos.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.EnumBillStatus;

class ResultCodeEnumTest {

	@Test
	void codesMessagesAndBillStatus() {
		assertTrue(ResultCodeEnum.SUCCESS.getSuccess());
		assertEquals("成功", ResultCodeEnum.SUCCESS.getMessage());
		assertFalse(ResultCodeEnum.LIST_FAILED_LISTQUERYPARAMETER_NULL.getSuccess());
		// The code is compared as the string "6000", not as a number.
		assertEquals("6000", ResultCodeEnum.LIST_FAILED_LISTQUERYPARAMETER_NULL.getCode());
		assertEquals("列表查询参数为空", ResultCodeEnum.LIST_FAILED_LISTQUERYPARAMETER_NULL.getName());
		assertEquals(EnumBillStatus.D, EnumBillStatus.valueOf("D"));
		assertEquals("ABCDZ", String.join("", java.util.Arrays.stream(EnumBillStatus.values()).map(Enum::name).toArray(String[]::new)));
	}
}
