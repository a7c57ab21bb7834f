/*
 * Exercises the base repository against a Spring Boot context. Before each test the table is
 * emptied and refilled with apple, pear and pear. Each test then checks one group of operations:
 * Querydsl builders, guarded update and delete, soft delete, id lookups, paging, streaming, save
 * and the inherited Spring Data calls. Writes run through TransactionTemplate, and id(index) maps
 * the saved rows back to their generated ids.
 */
package io.github.tordavia.jpa.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.querydsl.core.types.Predicate;
import com.querydsl.jpa.impl.JPAQuery;

import io.github.tordavia.core.exception.call.ViewToastException;
import io.github.tordavia.core.support.model.PageParam;
import io.github.tordavia.core.support.model.SimplePage;

import java.io.Serializable;
import java.util.List;
import java.util.stream.Stream;

import org.hibernate.PropertyValueException;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.transaction.support.TransactionTemplate;

@SpringBootTest
class BaseRepositoryTest {

    private final QItem item = QItem.item;

    @Autowired
    private ItemRepository repository;

    /**
     * A repository with no findAllQuery, used only to check that path.
     */
    @Autowired
    private PlainItemRepository plainRepository;

    @Autowired
    private TransactionTemplate transaction;

    /**
     * Rows saved by saveRows in insert order: index 0 is apple, and 1 and 2 are the two pears.
     */
    private List<Item> items;

    @BeforeEach
    void saveRows() {
        // Emptied first so rows from earlier tests, soft-deleted ones included, can't change the
        // counts checked below.
        repository.deleteAllInBatch();
        items = repository.saveAll(List.of(new Item("apple"), new Item("pear"), new Item("pear")));
    }

    private Long id(int index) {
        return items.get(index).getId();
    }

    /**
     * The count flag is left at its default of true.
     */
    private PageParam page(long page, long size) {
        PageParam param = new PageParam();
        param.setPage(page);
        param.setSize(size);
        return param;
    }

    @Test
    void queryBuildersCarryTheTimeoutAndRun() {
        // Each kind of builder is expected to carry the timeout hint at 10000; createQuery exposes
        // the hints the JPA query will run with.
        for (JPAQuery<?> query : List.of(repository.select(item.name).from(item),
                repository.selectDistinct(item.name, item.deleted).from(item), repository.selectFrom(item))) {
            assertEquals(10000, query.createQuery().getHints().get("jakarta.persistence.query.timeout"));
        }
        // Distinct collapses the two pears, so only two names come back.
        assertEquals(List.of("apple", "pear"), repository.selectDistinct(item.name).from(item).orderBy(item.name.asc()).fetch());
        // Distinct over name and deleted yields (pear, 0) and (apple, 0); descending order puts
        // pear first, and the tuple is read by the name path.
        assertEquals("pear", repository.selectDistinct(item.name, item.deleted).from(item).orderBy(item.name.desc())
                .fetchFirst().get(item.name));
        // selectOne and selectZero project the constants 1 and 0, so fetchFirst returns that
        // constant once any row exists.
        assertEquals(1, repository.selectOne().from(item).fetchFirst());
        assertEquals(0, repository.selectZero().from(item).fetchFirst());
        assertEquals(3, repository.selectFrom(item).fetch().size());
    }

    @Test
    void updateAndDeleteBuildersRunInTheCallersTransaction() {
        // The bulk update renames both pears, so 2 rows change; it runs inside transaction.execute
        // because a JPA bulk statement needs an active transaction.
        assertEquals(2L, (long) transaction.execute(status -> repository.update(item, item.name.eq("pear")).set(item.name, "fig").execute()));
        // The two conditions are combined: fig and the id of row 1 match only one of the two figs,
        // so 1 row goes.
        assertEquals(1L, (long) transaction.execute(status -> repository.delete(item, new Predicate[]{item.name.eq("fig"), item.id.eq(id(1))})
                .execute()));
        // Left are apple and the fig from row 2.
        assertEquals(List.of("apple", "fig"), repository.select(item.name).from(item).orderBy(item.name.asc()).fetch());
    }

    @Test
    void updateAndDeleteRefuseNoCondition() {
        // null, an empty array and an array holding only null each count as no condition.
        for (Predicate[] where : new Predicate[][]{null, {}, {null}}) {
            assertEquals("更新必须有条件", assertThrows(RuntimeException.class, () -> repository.update(item, where)).getMessage());
            assertEquals("删除必须有条件", assertThrows(RuntimeException.class, () -> repository.delete(item, where)).getMessage());
        }
        // The cast to Predicate makes the call bind to the single-predicate overload rather than
        // the array form.
        assertEquals("更新必须有条件", assertThrows(RuntimeException.class, () -> repository.update(item, (Predicate) null)).getMessage());
        assertEquals("删除必须有条件", assertThrows(RuntimeException.class, () -> repository.delete(item, (Predicate) null)).getMessage());
    }

    @Test
    void softDeleteMarksRowsInTheCallersTransaction() {
        // The return value is the number of rows marked: 1 for one id, 2 for a list of two, 0 for
        // an id that doesn't exist.
        assertEquals(1, (int) transaction.execute(status -> repository.softDelete(id(0))));
        assertEquals(2, (int) transaction.execute(status -> repository.softDelete(List.of(id(1), id(2)))));
        assertEquals(0, (int) transaction.execute(status -> repository.softDelete(-1L)));
        // All three rows still exist, now with deleted = 1, unlike delete below, which removes
        // them.
        assertEquals(3, repository.count(item.deleted.eq(1)));
    }

    @Test
    void deleteRemovesRowsById() {
        assertEquals(1, (int) transaction.execute(status -> repository.delete(id(0))));
        assertEquals(2, (int) transaction.execute(status -> repository.delete(List.of(id(1), id(2)))));
        assertEquals(0, (int) transaction.execute(status -> repository.delete(-1L)));
        // Nothing is left to count, even though -1 matched no row.
        assertEquals(0, repository.count());
    }

    @Test
    void lookupsById() {
        assertEquals("apple", repository.findById(id(0)).orElseThrow().getName());
        assertTrue(repository.findById(-1L).isEmpty());
        // selectById gives null for a missing id, where findById gives an empty Optional.
        assertEquals("apple", repository.selectById(id(0)).getName());
        assertNull(repository.selectById(-1L));
        // The missing id -1 is simply left out, so two rows come back.
        assertEquals(2, repository.selectInIds(List.<Serializable>of(id(0), id(1), -1L)).size());
        assertEquals("apple", repository.findByIdForUpdate(id(0)).orElseThrow().getName());
    }

    @Test
    void findAllPagesTheRowsOfFindAllQuery() {
        transaction.execute(status -> repository.softDelete(id(0)));
        // With apple soft-deleted, findAllQuery keeps the two pears; by id descending they are
        // id(2), then id(1), and page 2 of size 1 skips one row, leaving id(1). A total of 2 shows
        // the count uses the same filter.
        SimplePage<? extends Item> page = repository.findAll(page(2, 1), item.id.desc());
        assertEquals(2L, page.getTotal());
        assertEquals(id(1), page.getList().get(0).getId());
        assertEquals(1, page.getList().size());
    }

    @Test
    void pageListCountsOnlyOrSkipsTheCount() {
        // Size 0 returns the count of 3 with an empty list.
        SimplePage<String> countOnly = repository.pageList(repository.select(item.name).from(item), page(1, 0));
        assertEquals(3L, countOnly.getTotal());
        assertTrue(countOnly.getList().isEmpty());
        PageParam param = page(1, 10);
        // With the count off, the total stays null and only the rows are fetched, sorted by the
        // extra order argument.
        param.setSelectCount(false);
        SimplePage<String> rowsOnly = repository.pageList(repository.select(item.name).from(item), param, item.name.desc());
        assertNull(rowsOnly.getTotal());
        assertEquals(List.of("pear", "pear", "apple"), rowsOnly.getList());
    }

    @Test
    void findAllWithoutFindAllQueryIsNotImplemented() {
        // A repository that doesn't override findAllQuery is expected to throw ViewToastException
        // with this message.
        assertEquals("该功能尚未实现",
                assertThrows(ViewToastException.class, () -> plainRepository.findAll(new PageParam())).getMessage());
    }

    @Test
    void streamListSortsThenPages() {
        // The stream is consumed and closed by try-with-resources inside the callback, before the
        // transaction ends.
        List<String> names = transaction.execute(status -> {
            try (Stream<String> rows = repository.streamList(repository.select(item.name).from(item), page(2, 2), item.name.desc())) {
                return rows.toList();
            }
        });
        // Names descending are pear, pear, apple; page 2 of size 2 skips two and leaves apple,
        // which shows sorting happens before paging.
        assertEquals(List.of("apple"), names);
    }

    @Test
    void saveStoresTheEntityAndWrapsFailures() {
        Item saved = repository.save(new Item("fig"));
        assertEquals("fig", repository.selectById(saved.getId()).getName());
        // A null name breaks the nullable = false column on name.
        Item invalid = new Item(null);
        RuntimeException failure = assertThrows(RuntimeException.class, () -> repository.save(invalid));
        // save wraps the failure in a RuntimeException whose message includes the entity's
        // toString and whose cause is Hibernate's PropertyValueException.
        assertEquals("数据保存失败，值：" + invalid, failure.getMessage());
        assertInstanceOf(PropertyValueException.class, failure.getCause());
    }

    @Test
    void springDataCallsOnTheSameRepository() {
        // These are inherited Spring Data and Querydsl executor methods, reached through the same
        // repository proxy.
        assertEquals(3, repository.findAll().size());
        assertEquals(2, repository.count(item.name.eq("pear")));
        assertTrue(repository.exists(item.name.eq("apple")));
        assertEquals("apple", repository.findOne(item.name.eq("apple")).orElseThrow().getName());
    }

}
