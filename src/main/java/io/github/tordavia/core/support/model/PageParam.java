/*
 * Holds the page number, page size and count flag for a paged query, with defaults of page 1, 10
 * rows and the count on; getOffset turns page and size into the number of rows to skip.
 */
package io.github.tordavia.core.support.model;

/**
 * 分页查询参数，可被继承以携带查询条件
 */
public class PageParam {

    /**
     * 页码，从1开始
     */
    private Long page = 1L;

    /**
     * 每页条数，0表示只统计总数
     */
    private Long size = 10L;

    /**
     * 是否统计总数
     */
    private boolean selectCount = true;

    public Long getPage() {
        return page;
    }

    public void setPage(Long page) {
        this.page = page;
    }

    public Long getSize() {
        return size;
    }

    public void setSize(Long size) {
        this.size = size;
    }

    public boolean isSelectCount() {
        return selectCount;
    }

    public void setSelectCount(boolean selectCount) {
        this.selectCount = selectCount;
    }

    /**
     * @return 跳过的行数
     */
    public Long getOffset() {
        // Example: page 3 with size 10 gives (3 - 1) * 10 = 20, and page 1 gives 0 for any size.
        return (page - 1) * size;
    }

}
