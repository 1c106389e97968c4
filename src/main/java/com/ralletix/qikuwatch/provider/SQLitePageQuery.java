/*
 * Serves successive pages of a table through Query, starting from the end of the ordered result
 * and working toward its start. Each queryWithPage call recomputes or reuses the row count through
 * getTotalPage, then derives an offset and size from totalCount, mPageSize and mPageIndex. It
 * fetches that page and advances mPageIndex. Once every page has been served it returns null until
 * clear resets the index and the cached page count.
 */
package com.ralletix.qikuwatch.provider;

import java.util.List;

public class SQLitePageQuery {

	private Query mProcesstor;
	private Class<?> classez;
	private String tableName;
	private int mPageSize;
	/**
	 * One-based index of the next page to serve; it advances only after a page is fetched.
	 */
	private int mPageIndex = 1;
	/**
	 * -1 means no page count has been cached yet.
	 */
	private int totalPage = -1;
	/**
	 * Row count from the last queryCount, used to place each page's offset.
	 */
	private int totalCount = 0;
	private String selection;
	private String[] selectArgs;

	public SQLitePageQuery(Query dbProcesstor, Class<?> clazz,
			String tableName, int pagesize, int offset) {
		this.tableName = tableName;
		this.mPageSize = pagesize;
		this.classez = clazz;
		this.mProcesstor = dbProcesstor;
	}

	/**
	 * 分页查询
	 * 
	 * @param selection
	 * @param selectArgs
	 * @param orderBy
	 * @return
	 */
	public <T> List<T> queryWithPage(String selection, String[] selectArgs,
			String orderBy) {
		List<T> list = null;
		totalPage = getTotalPage(selection, selectArgs);
		if (mPageIndex > totalPage) {
			list = null;
		} else {
			int offset;
			int pagesize;
			// Example with 23 rows and page size 10: page 1 gives offset 13 and size 10, page 2
			// gives offset 3, and page 3 gives offset -7. That last value becomes size 3 at offset
			// 0. Page 4 exceeds the 3 total pages, so it returns null.
			offset = totalCount - (mPageIndex * mPageSize);
			if (offset < 0) {
				pagesize = offset + mPageSize;
				offset = 0;
			} else {
				pagesize = mPageSize;
			}
			list = mProcesstor.querylistWithPage(classez, tableName,
					selection, selectArgs, orderBy, pagesize, offset);
			mPageIndex++;
		}
		return list;
	}

	/**
	 * 分页查询
	 * 
	 * @return
	 */
	public <T> List<T> queryWithPage() {
		return queryWithPage(null, null, null);
	}

	/**
	 * 获取总页数
	 * 
	 * @return
	 */
	public int getTotalPage(String selection, String[] selectArgs) {
		this.selection = selection;
		this.selectArgs = selectArgs;
		// The cached count is reused only when a count already exists and the selection or its
		// arguments is null. A filter with both parts set is counted again on every call.
		if ((this.selection == null || this.selectArgs == null)
				&& totalPage != -1) {
			return totalPage;
		} else {// 先从数据库中获取有多少页
			totalCount = mProcesstor.queryCount(tableName, this.selection,
					this.selectArgs);
			// Rounds up, so 23 rows at 10 per page gives 3 pages and 20 rows gives 2.
			if (totalCount % mPageSize == 0) {
				totalPage = totalCount / mPageSize;
			} else {
				totalPage = totalCount / mPageSize + 1;
			}
			return totalPage;
		}
	}

	/**
	 * 获取当前页
	 * 
	 * @return
	 */
	public int getPageIndex() {
		return mPageIndex;
	}

	/**
	 * 清除缓存，重置分页
	 */
	public void clear() {
		totalPage = -1;
		mPageIndex = 1;
	}
}
