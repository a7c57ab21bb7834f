/*
 * Carries one page of results in two final fields set once by the constructor: the total count and
 * the rows, stored as passed.
 */
package io.github.tordavia.core.support.model;

import java.util.List;

/**
 * 分页结果
 * @param <T> 行类型
 */
public class SimplePage<T> {

    /**
     * 总数，未统计时为null
     */
    private final Long total;

    private final List<T> list;

    public SimplePage(Long total, List<T> list) {
        this.total = total;
        this.list = list;
    }

    public Long getTotal() {
        return total;
    }

    public List<T> getList() {
        return list;
    }

}
