/*
 * Serializable paging query for review schemes, with optional contract type and name filters.
 */
package kd.conc.conbs.common.pojo.agent;

import java.io.Serializable;

/**
 * 分页查询审查方案入参
 */
public class SchemaPageParam implements Serializable {

    /**
     * 第几页
     */
    private int pageNo = 1;

    /**
     * 每页数量
     */
    private int pageSize = 20;

    /**
     * 合同类型
     */
    private String contractType;

    /**
     * 方案名称
     */
    private String name;

    /**
     * Defaults to the first page, with twenty per page, when the setters are not called.
     */
    public int getPageNo() {
        return pageNo;
    }

    /**
     * No range check: zero or negative values are stored as given.
     */
    public void setPageNo(int pageNo) {
        this.pageNo = pageNo;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public String getContractType() {
        return contractType;
    }

    public void setContractType(String contractType) {
        this.contractType = contractType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
