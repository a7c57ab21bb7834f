/*
 * Provides the Querydsl builders and clauses declared by BaseRepository on top of
 * SimpleJpaRepository, using the JPAQueryFactory and EntityManager given at construction. Every
 * select builder attaches a ten-second query timeout hint, while update and delete clauses refuse
 * to build without at least one non-null condition. save delegates to the parent and rewraps any
 * failure together with the entity's string form.
 */
package io.github.tordavia.jpa.base;

import com.querydsl.core.Tuple;
import com.querydsl.core.types.EntityPath;
import com.querydsl.core.types.Expression;
import com.querydsl.core.types.ExpressionUtils;
import com.querydsl.core.types.Predicate;
import com.querydsl.core.types.dsl.Expressions;
import com.querydsl.jpa.impl.JPADeleteClause;
import com.querydsl.jpa.impl.JPAQuery;
import com.querydsl.jpa.impl.JPAQueryFactory;
import com.querydsl.jpa.impl.JPAUpdateClause;

import jakarta.persistence.EntityManager;

import java.io.Serializable;

import org.springframework.data.jpa.repository.support.JpaEntityInformation;
import org.springframework.data.jpa.repository.support.SimpleJpaRepository;

public class BaseRepositoryImpl<T> extends SimpleJpaRepository<T, Serializable> {

    /**
     * Timeout in milliseconds that every select builder in this class sets as the
     * jakarta.persistence.query.timeout hint.
     */
    String QUERY_TIMEOUT = "10000";

    private final EntityManager entityManager;
    private final JPAQueryFactory queryFactory;

    public BaseRepositoryImpl(JpaEntityInformation<T, ?> entityInformation, EntityManager em, JPAQueryFactory queryFactory) {
        super(entityInformation, em);
        this.entityManager = em;
        this.queryFactory = queryFactory;
    }

    public EntityManager entityManager() {
        return entityManager;
    }

    public JPAQueryFactory queryFactory(){
        return queryFactory;
    }

    /**
     * 保存实体，失败时包装为带实体值的异常
     * @param entity 保存实体
     * @param <S> 泛型
     * @return 结果
     */
    @Override
    public <S extends T> S save(S entity) {
        try {
            return super.save(entity);
        }catch (Exception e){
            // Any exception from the parent save is rethrown as a RuntimeException whose message
            // includes entity.toString() and whose cause is the original exception.
            throw new RuntimeException("数据保存失败，值：" + entity,e);
        }
    }

    public <T> JPAQuery<T> select(Expression<T> expr) {
        return queryFactory.select(expr).setHint("jakarta.persistence.query.timeout", QUERY_TIMEOUT);
    }

    public <T> JPAQuery<T> selectDistinct(Expression<T> expr){
        // Goes through select, so the timeout hint is already set before distinct is added.
        return select(expr).distinct();
    }

    public JPAQuery<Tuple> selectDistinct(Expression<?>... exprs){
        // Several expressions produce Tuple rows, and the hint is set here directly because
        // select(Expression) accepts only one expression.
        return queryFactory.select(exprs).setHint("jakarta.persistence.query.timeout", QUERY_TIMEOUT).distinct();
    }

    public JPAQuery<Integer> selectOne(){
        // Selects the constant 1, letting a query test whether a row exists without loading entity
        // columns.
        return select(Expressions.ONE);
    }

    public JPAQuery<Integer> selectZero(){
        return select(Expressions.ZERO);
    }

    /**
     * @param from entityPath
     */
    public <T> JPAQuery<T> selectFrom(EntityPath<T> from) {
        // Selects the entity itself from the same path; select has already applied the hint as
        // well.
        return select(from).from(from).setHint("jakarta.persistence.query.timeout", QUERY_TIMEOUT);
    }

    public JPAUpdateClause update(EntityPath<?> path,Predicate[] where) {
        // A null array, or one that holds no non-null condition, is rejected so an update cannot
        // cover the whole table.
        if (where == null || ExpressionUtils.allOf(where) == null){
            throw new RuntimeException("更新必须有条件");
        }
        return queryFactory.update(path).where(where);
    }

    public JPAUpdateClause update(EntityPath<?> path,Predicate where){
        // A single null predicate becomes {null}, which allOf reduces to null, so the array
        // overload rejects it.
        return update(path,new Predicate[]{where});
    }

    public JPADeleteClause delete(EntityPath<?> path,Predicate[] where){
        // Same rule as update: a null array, or one with no non-null condition, is rejected.
        if (where == null || ExpressionUtils.allOf(where) == null){
            throw new RuntimeException("删除必须有条件");
        }
        return queryFactory.delete(path).where(where);
    }

    public JPADeleteClause delete(EntityPath<?> path,Predicate where){
        // Same wrapping as update, so a null predicate is rejected here too.
        return delete(path,new Predicate[]{where});
    }

}
