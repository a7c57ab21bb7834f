package io.github.tordavia.jpa.example;

import io.github.tordavia.core.support.model.PageParam;
import io.github.tordavia.jpa.base.BaseRepository;

/**
 * 未实现findAllQuery的仓库
 */
public interface PlainItemRepository extends BaseRepository<Item, PageParam> {
}
