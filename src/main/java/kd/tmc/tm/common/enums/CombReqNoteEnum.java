/*
 * Maps each forex product type to the entry column names that hold the buy and sell currency and
 * amount on a forex trade request. getByProductTypeId scans values() and compares product type
 * ids. The four getters then give the column names, so callers can read an entry's two sides
 * without branching on product type.
 */
package kd.tmc.tm.common.enums;

import kd.tmc.fbp.common.enums.ProductTypeEnum;

/**
 * 外汇交易申请单的产品类型，及其分录买入/卖出币种与金额的列名
 */
public enum CombReqNoteEnum {

    /**
     * Arguments run product type, buy currency, sell currency, buy amount, sell amount; a constant
     * that breaks this order makes the getters return swapped columns.
     */
    SPOT(ProductTypeEnum.FOREXSPOT, "spotcurrencytypein", "spotcurrencytypeout", "spotamountin", "spotamountout"),
    FORWARD(ProductTypeEnum.FOREXFORWARD, "currencytypein", "currencytypeout", "amountin", "amountout"),
    SWAPS(ProductTypeEnum.FOREXSWAPS, "currin", "currout", "amtin", "amtout"),
    OPTIONS(ProductTypeEnum.FOREXOPTION, "opcurrin", "opcurrout", "opamtin", "opamtout");

    private final ProductTypeEnum productType;
    private final String entryBuyCurrName;
    private final String entrySellCurrName;
    private final String entryBuyAmtName;
    private final String entrySellAmtName;

    CombReqNoteEnum(ProductTypeEnum productType, String entryBuyCurrName, String entrySellCurrName,
                    String entryBuyAmtName, String entrySellAmtName) {
        this.productType = productType;
        this.entryBuyCurrName = entryBuyCurrName;
        this.entrySellCurrName = entrySellCurrName;
        this.entryBuyAmtName = entryBuyAmtName;
        this.entrySellAmtName = entrySellAmtName;
    }

    /** 按产品类型id取申请单类型，没有时为null */
    public static CombReqNoteEnum getByProductTypeId(String productTypeId) {
        for (CombReqNoteEnum reqNote : values()) {
            // The match is equals on the stored type's id, so a null or unmapped id returns null;
            // callers must handle that.
            if (reqNote.productType.getId().equals(productTypeId)) {
                return reqNote;
            }
        }
        return null;
    }

    public String getEntryBuyCurrName() {
        return entryBuyCurrName;
    }

    public String getEntrySellCurrName() {
        return entrySellCurrName;
    }

    public String getEntryBuyAmtName() {
        return entryBuyAmtName;
    }

    public String getEntrySellAmtName() {
        return entrySellAmtName;
    }
}
