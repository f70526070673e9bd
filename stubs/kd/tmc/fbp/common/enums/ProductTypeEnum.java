package kd.tmc.fbp.common.enums;

/**
 * Stand-in for the kd.tmc.fbp library's ProductTypeEnum: the product types, each with its id and trade bill entity.
 */
public enum ProductTypeEnum {

    FOREXSPOT("1", "tm_forex"),
    FOREXFORWARD("2", "tm_forex_forward"),
    FOREXSWAPS("3", "tm_forex_swaps"),
    FOREXOPTION("4", "tm_forex_options"),
    SWAP("5", "tm_rateswap");

    private final String id;
    private final String entity;

    ProductTypeEnum(String id, String entity) {
        this.id = id;
        this.entity = entity;
    }

    public String getId() {
        return id;
    }

    public String getEntity() {
        return entity;
    }
}
