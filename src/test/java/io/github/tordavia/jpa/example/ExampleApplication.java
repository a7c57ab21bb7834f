/*
 * Runs the base repository end to end. It starts Spring Boot with BaseRepositoryFactoryBean as the
 * repository factory, saves three items and soft-deletes the first inside a transaction. It then
 * prints one page of findAll and a Querydsl name query. The context is opened in
 * try-with-resources, so it closes when main returns.
 */
package io.github.tordavia.jpa.example;

import io.github.tordavia.core.support.model.PageParam;
import io.github.tordavia.jpa.base.BaseRepositoryFactoryBean;

import java.util.List;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * 示例：保存几行，分页查询，Querydsl查询，软删除
 */
@SpringBootApplication
@EnableJpaRepositories(repositoryFactoryBeanClass = BaseRepositoryFactoryBean.class)
public class ExampleApplication {

    public static void main(String[] args) {
        try (ConfigurableApplicationContext context = SpringApplication.run(ExampleApplication.class, args)) {
            ItemRepository repository = context.getBean(ItemRepository.class);
            TransactionTemplate transaction = context.getBean(TransactionTemplate.class);
            List<Item> items = repository.saveAll(List.of(new Item("apple"), new Item("pear"), new Item("plum")));
            QItem item = QItem.item;
            // Run through TransactionTemplate, as the tests do for softDelete; the printed number
            // is the row count it returns.
            Integer softDeleted = transaction.execute(status -> repository.softDelete(items.get(0).getId()));
            System.out.println("softDelete: " + softDeleted);
            PageParam param = new PageParam();
            // Size 1 on the default page 1 shows one name in ascending order among the rows
            // findAllQuery keeps; with apple soft-deleted that is pear, with a total of 2.
            param.setSize(1L);
            var page = repository.findAll(param, item.name.asc());
            System.out.println("findAll: total " + page.getTotal() + ", first page " + page.getList().get(0).getName());
            // Prints plum then pear: startsWith("p") matches both, the order is descending, and
            // this query has no deleted filter.
            System.out.println("select names like 'p%': " + repository.select(item.name).from(item)
                    .where(item.name.startsWith("p")).orderBy(item.name.desc()).fetch());
        }
    }

}
