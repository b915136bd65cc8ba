// Stands in for the arkgames SDK's EventData: a typed event with its fields.
package com.arkgames.modulebase.data;

import java.util.LinkedHashMap;
import java.util.Map;

public class EventData {
    public enum DataType { LOGIN, CREATE_ROLE, ENTERGAME, LEVEL_UP, PURCHASE }

    public enum PurchaseState { PAY_SUCCESS }

    private final DataType dataType;
    private final Map<String, Object> fields = new LinkedHashMap<>();

    public EventData(DataType dataType) {
        this.dataType = dataType;
    }

    public DataType getDataType() {
        return dataType;
    }

    public void setLoginType(String v) { fields.put("loginType", v); }

    public void setAccount(String v) { fields.put("account", v); }

    public void setUserId(String v) { fields.put("userId", v); }

    public void setServerId(String v) { fields.put("serverId", v); }

    public void setRegisterSuccess(boolean v) { fields.put("registerSuccess", v); }

    public void setPaymentChannel(String v) { fields.put("paymentChannel", v); }

    public void setPurchaseState(PurchaseState v) { fields.put("purchaseState", v); }

    public void setRoleId(String v) { fields.put("roleId", v); }

    public void setRoleName(String v) { fields.put("roleName", v); }

    public void setLevel(int v) { fields.put("level", v); }

    public void setRolePower(String v) { fields.put("rolePower", v); }

    public void setVipLevel(String v) { fields.put("vipLevel", v); }

    public void setOrderId(String v) { fields.put("orderId", v); }

    public void setGoodsType(String v) { fields.put("goodsType", v); }

    public void setGoodsName(String v) { fields.put("goodsName", v); }

    public void setGoodsId(String v) { fields.put("goodsId", v); }

    public void setGoodsNum(int v) { fields.put("goodsNum", v); }

    public void setCurrency(String v) { fields.put("currency", v); }

    public void setPrice(int v) { fields.put("price", v); }

    @Override
    public String toString() {
        return dataType + " " + fields;
    }
}
