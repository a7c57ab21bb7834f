/*
 * Repository for Item that supplies findAllQuery as a query over rows whose deleted is 0; the
 * param argument is not used.
 */
package io.github.tordavia.jpa.example;

import com.querydsl.jpa.impl.JPAQuery;

import io.github.tordavia.core.support.model.PageParam;
import io.github.tordavia.jpa.base.BaseRepository;

/**
 * 示例仓库，分页查询未删除的行
 */
public interface ItemRepository extends BaseRepository<Item, PageParam> {

    @Override
    default JPAQuery<? extends Item> findAllQuery(PageParam param) {
        return selectFrom(QItem.item).where(QItem.item.deleted.eq(0));
    }

}
