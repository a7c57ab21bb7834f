/*
 * Declares a shared Spring Data repository contract that combines JpaRepository and Querydsl
 * predicate execution with Querydsl query builders, guarded update and delete clauses, and
 * id-based JPQL statements that carry timeout or lock hints. BaseRepositoryImpl provides methods
 * with the same signatures as the builders and clauses, while the @Query methods run their JPQL
 * with #{#entityName} resolved to the repository's entity. Paging passes from findAll into
 * findAllQuery, which a concrete repository overrides to build its query, and then into pageList,
 * which orders, slices and optionally counts it. The interface-level SUPPORTS propagation joins a
 * caller's transaction when one exists and otherwise runs without one.
 */
package io.github.tordavia.jpa.base;

import com.querydsl.core.QueryResults;
import com.querydsl.core.Tuple;
import com.querydsl.core.types.EntityPath;
import com.querydsl.core.types.Expression;
import com.querydsl.core.types.OrderSpecifier;
import com.querydsl.core.types.Predicate;
import com.querydsl.jpa.impl.JPADeleteClause;
import com.querydsl.jpa.impl.JPAQuery;
import com.querydsl.jpa.impl.JPAUpdateClause;

import io.github.tordavia.core.exception.call.ViewToastException;
import io.github.tordavia.core.support.model.PageParam;
import io.github.tordavia.core.support.model.SimplePage;

import jakarta.persistence.LockModeType;
import jakarta.persistence.QueryHint;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Lock;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.jpa.repository.QueryHints;
import org.springframework.data.querydsl.QuerydslPredicateExecutor;
import org.springframework.data.repository.NoRepositoryBean;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Querydsl单表查询封装
 * @param <T> 实体类
 * @param <P> 分页查询参数
 */
@Transactional(propagation = Propagation.SUPPORTS)
@NoRepositoryBean
public interface BaseRepository<T, P extends PageParam> extends
        JpaRepository<T, Serializable>, QuerydslPredicateExecutor<T> {

    /**
     * Query timeout in milliseconds, used as the value of the jakarta.persistence.query.timeout
     * hint on the id lookups below.
     */
    String QUERY_TIMEOUT = "10000";

    String TIMEOUT = "10000";

    /**
     * Lock wait in milliseconds for findByIdForUpdate, passed as the
     * jakarta.persistence.lock.timeout hint.
     */
    String LOCK_TIMEOUT = "10000";

    String FETCH_SIZE = "500";

    <T> JPAQuery<T> select(Expression<T> expr);

    <T> JPAQuery<T> selectDistinct(Expression<T> expr);

    JPAQuery<Tuple> selectDistinct(Expression<?>... exprs);

    JPAQuery<Integer> selectOne();

    JPAQuery<Integer> selectZero();

    <T> JPAQuery<T> selectFrom(EntityPath<T> from);

    /**
     * Builds a bulk update limited by the given conditions; the implementation throws when no
     * non-null condition is supplied.
     */
    JPAUpdateClause update(EntityPath<?> path,Predicate[] where);

    JPAUpdateClause update(EntityPath<?> path,Predicate where);

    JPADeleteClause delete(EntityPath<?> path,Predicate[] where);

    JPADeleteClause delete(EntityPath<?> path,Predicate where);

    /**
     * 使用Query注解(支持更新删除)，默认JPQL (?1代表第一个参数，?2代表第二个参数...)
     * <p><b>e代表当前表, #{#entityName}代表当前表名</b></p>
     */

    @Modifying
    @QueryHints({
            // Marks every row whose id is in the list as deleted by setting deleted to 1 instead
            // of removing it; @Modifying lets the update run through @Query, and the returned int
            // is the number of rows changed.
            @QueryHint(name = "jakarta.persistence.query.timeout", value = BaseRepository.TIMEOUT)
    })
    @Query("update #{#entityName} e set e.deleted = 1 where e.id in ?1")
    int softDelete(List<?> ids);

    @Modifying
    @QueryHints({
            @QueryHint(name = "jakarta.persistence.query.timeout", value = BaseRepository.TIMEOUT)
    })
    @Query("update #{#entityName} e set e.deleted = 1 where e.id = ?1")
    int softDelete(Serializable id);

    /**
     * Physically removes the rows by id; being a bulk JPQL delete, it does not load the entities,
     * so the deleted flag and entity lifecycle callbacks play no part.
     */
    @Modifying
    @QueryHints({
            @QueryHint(name = "jakarta.persistence.query.timeout", value = BaseRepository.TIMEOUT)
    })
    @Query("delete from #{#entityName} e where e.id in ?1")
    int delete(List<?> ids);

    @Modifying
    @QueryHints({
            @QueryHint(name = "jakarta.persistence.query.timeout", value = BaseRepository.TIMEOUT)
    })
    @Query("delete from #{#entityName} e where e.id = ?1")
    int delete(Serializable id);

    @Transactional
    @Lock(LockModeType.PESSIMISTIC_WRITE)
    @QueryHints({
            @QueryHint(name = "jakarta.persistence.lock.timeout", value = LOCK_TIMEOUT)
    })
    @Query("select e from #{#entityName} e where e.id = ?1")
    Optional<T> findByIdForUpdate(Serializable id);

    /**
     * Overrides the inherited findById with a JPQL query so that the query timeout hint applies to
     * it.
     */
    @Override
    @QueryHints({
            @QueryHint(name = "jakarta.persistence.query.timeout", value = BaseRepository.QUERY_TIMEOUT),
    })
    @Query("select e from #{#entityName} e where e.id = ?1")
    Optional<T> findById(Serializable id);

    /**
     * Same lookup as findById, but it returns null instead of an empty Optional when no row
     * matches.
     */
    @QueryHints({
            @QueryHint(name = "jakarta.persistence.query.timeout", value = BaseRepository.QUERY_TIMEOUT)
    })
    @Query("select e from #{#entityName} e where e.id = ?1")
    T selectById(Serializable id);

    /**
     * Ids that match no row are simply absent from the result, so the list can be shorter than the
     * input collection.
     */
    @QueryHints({
            @QueryHint(name = "jakarta.persistence.query.timeout", value = BaseRepository.QUERY_TIMEOUT)
    })
    @Query("select e from #{#entityName} e where e.id in ?1")
    List<T> selectInIds(Collection<Serializable> ids);

    /**
     * 返回需要分页查询的JPAQuery对象
     * @param param 例如：KeyWordPageParam
     * @return 返回需要分页查询的JPAQuery对象
     */
    default JPAQuery<? extends T> findAllQuery(P param) {
        // Throws by default, so a repository that calls findAll must override this to return its
        // filtered query.
        throw new ViewToastException("该功能尚未实现");
    }

    /**
     * 分页查询
     * @param param 分页参数
     * @param orders 排序
     * @return 分页结果
     */
    default SimplePage<? extends T> findAll(P param, OrderSpecifier<?>... orders){
        return pageList(findAllQuery(param), param, orders);
    }

    /**
     * 分页查询
     * @param jpaQuery JPAQuery对象
     * @param param 例如：PageParam
     * @param orders 排序字段
     * @param <R> 结果实体
     * @return 分页结果
     */
    default <R> SimplePage<R> pageList(final JPAQuery<R> jpaQuery, PageParam param, OrderSpecifier<?>... orders){
        // A page size of exactly 0 asks only for the total, so a count query runs and an empty
        // list is returned.
        if (param.getSize() != null && param.getSize() == 0L) return new SimplePage<>(jpaQuery.fetchCount(),Collections.emptyList());
        // Ordering is added only when at least one specifier is given; otherwise the query keeps
        // whatever order it already has.
        JPAQuery<R> query = orders != null && orders.length > 0 ? jpaQuery.orderBy(orders) : jpaQuery;
        // Without a count request the total stays null and only the page rows are fetched; for
        // example, size 20 with offset 40 returns rows 41 to 60.
        if (!param.isSelectCount()) return new SimplePage<>(null,query.limit(param.getSize()).offset(param.getOffset()).fetch());
        // fetchResults runs both the count and the page query, so the total and the rows arrive
        // together.
        QueryResults<R> result = query.limit(param.getSize()).offset(param.getOffset()).fetchResults();
        return new SimplePage<>(result.getTotal(),result.getResults());
    }

    /**
     * 流式查询（注意要在事务内部使用）
     * @param query JPAQuery对象
     * @param param 例如PageParam
     * @param orders 排序字段
     * @return 流式结果
     */
    default <R> Stream<R> streamList(final JPAQuery<R> query, PageParam param, OrderSpecifier<?>... orders){
        JPAQuery<R> newQuery = orders != null && orders.length > 0 ? query.orderBy(orders) : query;
        // No count is run here; the caller should close the returned stream after use, since it
        // can keep the query's results open.
        return newQuery.limit(param.getSize()).offset(param.getOffset()).stream();
    }

}
