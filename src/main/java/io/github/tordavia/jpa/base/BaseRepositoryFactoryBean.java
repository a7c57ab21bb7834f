/*
 * Plugs a custom base class into Spring Data JPA. The factory bean returns a JpaRepositoryFactory
 * subclass that names BaseRepositoryImpl as the base class and builds each repository instance
 * with an extra JPAQueryFactory. Spring Data asks getRepositoryBaseClass which class to use and
 * getTargetRepository for the instance, so both overrides have to agree on that class.
 */
package io.github.tordavia.jpa.base;

import com.querydsl.jpa.impl.JPAQueryFactory;

import jakarta.persistence.EntityManager;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.support.JpaRepositoryFactory;
import org.springframework.data.jpa.repository.support.JpaRepositoryFactoryBean;
import org.springframework.data.jpa.repository.support.JpaRepositoryImplementation;
import org.springframework.data.repository.core.RepositoryInformation;
import org.springframework.data.repository.core.RepositoryMetadata;
import org.springframework.data.repository.core.support.RepositoryFactorySupport;

/**
 * 以BaseRepositoryImpl为基类创建仓库，启用方式：
 * {@code @EnableJpaRepositories(repositoryFactoryBeanClass = BaseRepositoryFactoryBean.class)}
 */
public class BaseRepositoryFactoryBean<R extends JpaRepository<T, I>, T, I> extends JpaRepositoryFactoryBean<R, T, I> {

    public BaseRepositoryFactoryBean(Class<? extends R> repositoryInterface) {
        super(repositoryInterface);
    }

    @Override
    protected RepositoryFactorySupport createRepositoryFactory(EntityManager entityManager) {
        return new JpaRepositoryFactory(entityManager) {

            @Override
            protected JpaRepositoryImplementation<?, ?> getTargetRepository(RepositoryInformation information, EntityManager em) {
                // The reflective call looks for a base-class constructor that matches these three
                // arguments in this order. BaseRepositoryImpl therefore needs a constructor taking
                // the entity information, the EntityManager and a JPAQueryFactory, and each
                // repository gets its own query factory over the given EntityManager.
                return getTargetRepositoryViaReflection(information,
                        getEntityInformation(information.getDomainType()), em, new JPAQueryFactory(em));
            }

            @Override
            protected Class<?> getRepositoryBaseClass(RepositoryMetadata metadata) {
                // Returned whatever the metadata, so every repository interface built by this
                // factory shares one base implementation.
                return BaseRepositoryImpl.class;
            }
        };
    }

}
