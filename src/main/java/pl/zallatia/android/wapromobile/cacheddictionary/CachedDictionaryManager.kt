/*
 * Keeps a single in-memory cache of dictionary entity collections, keyed by entity type value and
 * then by element id, plus a product category tree. initialize queues one load task per dictionary
 * on the database write executor, and each task stores its finished collection under the instance
 * lock. loadProductCategories reads category rows and groups children under their parent id. It
 * then walks the roots depth-first into one flat, level-tagged list. Readers lock the same
 * instance monitor, and clear empties every structure in place.
 */
package pl.zallatia.android.wapromobile.cacheddictionary

import ZallaTia.Common.Entity.IEntityElement
import ZallaTia.Replication.DBExecutor
import ZallaTia.SQLite3.SQLite3
import android.util.Log
import android.util.SparseArray
import pl.zallatia.android.opt.domain.model.ProductCategoryTree
import pl.zallatia.android.opt.domain.model.Unit
import pl.zallatia.android.opt.domain.model.Warehouse
import pl.zallatia.android.wapromobile.entity.EntityType
import pl.zallatia.android.wapromobile.repository.datarepository.dictionary.DictionaryRepositoryFactory
import pl.zallatia.android.wapromobile.synchronize.Updater

/**
 * The constructor is private, so the one instance comes from getInstance.
 */
class CachedDictionaryManager private constructor() {

    /**
     * The outer key is EntityType.value and the inner key is the element id. It is null until
     * initialize runs. getDictionaryElement initializes it on demand, while getDictionary and
     * getFirstDictionaryElement then return null.
     */
    private var _entityListCollection: SparseArray<SparseArray<IEntityElement>>? = null

    private var _warehouseCollection: SparseArray<Warehouse>? = null

    private var _unitCollection: SparseArray<Unit>? = null

    /**
     * Maps a parent category id to its direct children, in query row order, which is by name.
     * Categories with parent -1 are never stored here as children.
     */
    private val _productSubCategoryCollection: SparseArray<SubCategory> = SparseArray<SubCategory>()

    /**
     * Flat depth-first pre-order list of the whole tree, each entry tagged with its depth by
     * sortCategories.
     */
    private val _productCategoryList: MutableList<ProductCategoryTree> = ArrayList<ProductCategoryTree>()

    private val sqlite: SQLite3 = SQLite3.getInstance()

    fun initialize() {
        initialize(false)
    }

    fun initialize(light: Boolean) {
        // Swapping in a new map drops collections from an earlier initialize. Each queued task
        // writes into whichever map is current when it runs, so lookups find nothing for a type
        // until its task finishes.
        this._entityListCollection = SparseArray<SparseArray<IEntityElement>>()

        // User and Parameter are loaded even in light mode.
        this.loadDictionary(EntityType.User)
        this.loadDictionary(EntityType.Parameter)
        if (Updater.isActualScriptVersion() && !light) {
            this.loadDictionary(EntityType.CustomerClassification)
            this.loadDictionary(EntityType.CustomerGroup)
            this.loadDictionary(EntityType.PaymentForm)
            this.loadDictionary(EntityType.ProductCategory)
            this.loadDictionary(EntityType.ProductType)
            this.loadDictionary(EntityType.Warehouse)
            this.loadDictionary(EntityType.Company)
            // Dla catalogu towarowego
            DBExecutor.getDatabaseWriteExecutor().execute(Runnable {
                try {
                    this.loadProductCategories(null)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            })
        }
    }

    /**
     * Clears both category structures before reading rows. It holds the manager's lock meanwhile,
     * so a load on another thread, or a reader that takes the lock, sees no empty or partial lists.
     * Only -1 changes the query; null or any other id loads every category unfiltered.
     */
    @Synchronized
    fun loadProductCategories(warehouseId: Int?) {
        this._productCategoryList.clear()
        this._productSubCategoryCollection.clear()
        var selectProductCategoryTreeQuery = "SELECT CategoryId, Name, ParentCategoryId, WarehouseId " +
                "FROM dbo_ProductCategoryTree " +
                "order by Name"
        // Dla -1 nazwa kategorii zawiera symbol magazynu
        if (warehouseId == -1) {
            selectProductCategoryTreeQuery = "" +
                    "SELECT " +
                    "CategoryId, " +
                    "pct.Name || ' (' || w.Symbol || ')', " +
                    "ParentCategoryId, " +
                    "pct.WarehouseId " +
                    "FROM dbo_ProductCategoryTree pct " +
                    "join dbo_Warehouse w on w.WarehouseId = pct.WarehouseId " +
                    "order by pct.Name"
        }
        var statement: Long
        var categoryTree: ProductCategoryTree
        var CategoryId: Int
        var Name: String
        var ParentCategoryId: Int
        var WarehouseId: Int
        var subCategory: SubCategory?
        val tmpCategoryTreeList: MutableList<ProductCategoryTree> = ArrayList<ProductCategoryTree>()
        // 0 means no statement was prepared, and the finally block uses this to decide whether to
        // close.
        statement = 0

        try {
            try {
                run {
                    statement = this.sqlite.prepareStatement(selectProductCategoryTreeQuery)

                    while (this.sqlite.nextStep(statement)) {
                        CategoryId = this.sqlite.getIntValue(statement, 0)
                        Name = this.sqlite.getStringValue(statement, 1)

                        // NULL and 0 both normalise to -1, so a row with parent 0 becomes a root
                        // at level 0.
                        if (this.sqlite.isNull(statement, 2).not()) {
                            if (this.sqlite.getIntValue(statement, 2) == 0) {
                                ParentCategoryId = -1 // Aby kategoriom nie przydzielać element rodzica będącego id = 0.
                            } else {
                                ParentCategoryId = this.sqlite.getIntValue(statement, 2)
                            }
                        } else {
                            ParentCategoryId = -1 // Po prostu brak elementu nadrzędnego.
                        }

                        WarehouseId = this.sqlite.getIntValue(statement, 3)

                        categoryTree = ProductCategoryTree.Build(CategoryId, WarehouseId, Name, ParentCategoryId)
                        tmpCategoryTreeList.add(categoryTree)

                        // A child can be read before its parent, so this pass only records the
                        // parent-to-children links. A SubCategory is created on the first child
                        // seen for a given parent.
                        if (ParentCategoryId != -1) {
                            subCategory =
                                this._productSubCategoryCollection[ParentCategoryId]
                            if (subCategory == null) {
                                subCategory = SubCategory()
                                this._productSubCategoryCollection.put(ParentCategoryId, subCategory)
                            }
                            subCategory!!.add(categoryTree)
                        }
                    }

                    // The tree is walked only after all rows are read, so each root finds its
                    // complete child lists. A category whose parent id matches no row is reached
                    // from no root and stays out of _productCategoryList, though it is still
                    // listed as a child.
                    for (element in tmpCategoryTreeList) {
                        if (element.parentCategoryId == -1) {
                            sortCategories(element, 0, this._productSubCategoryCollection.get(element.categoryId), this._productCategoryList)
                        }
                    }
                }
            } catch (ex: Exception) {
                // On failure _productCategoryList stays empty, because it is filled only after the
                // row loop, while the child map may hold partial groups.
                Log.e("rep", ex.message.toString())
            }
        } finally {
            if ((statement != 0L)) {
                this.sqlite.closeStatement(statement)
            } else Log.e("sql", "not (statement > 0) & not sqlite.closeStatment( statment );")
        }
    }

    /**
     * Appends the category, then recurses into each child, giving pre-order. Example: root A (id
     * 1) with children B (2) and C (3), where B has child D (4), yields A level 0, B level 1, D
     * level 2, C level 1.
     */
    private fun sortCategories(category: ProductCategoryTree, sizeOfLevel: Int, subCategory: SubCategory?, outputTreeList: MutableList<ProductCategoryTree>) {
        // The same object also sits in the child map, so lists from getProductSubCategories carry
        // these levels too.
        category.level = sizeOfLevel
        outputTreeList.add(category)

        if (subCategory != null) {
            for (child in subCategory.subCategoryList) {
                sortCategories(child, sizeOfLevel + 1, this._productSubCategoryCollection.get(child.categoryId), outputTreeList)
            }
        }
    }

    @Synchronized
    fun getProductSubCategories(parentCategoryId: Int): MutableList<ProductCategoryTree>? {
        val subCategory = this._productSubCategoryCollection[parentCategoryId]
        if (subCategory != null) {
            return subCategory.subCategoryList
        }

        return null
    }

    /**
     * Returns a copy of the list, taken under the lock, so it is never caught while
     * loadProductCategories or clear empties and refills it.
     */
    val categoryList: MutableList<ProductCategoryTree>
        get() = synchronized(this) { ArrayList(this._productCategoryList) }

    /**
     * Builds a map of warehouses keyed by id, and a later row with the same id replaces an earlier
     * one. On an exception it logs and returns whatever was read before the failure.
     */
    private fun loadWarehouses(): SparseArray<Warehouse> {
        val warehouseCollection = SparseArray<Warehouse>()

        val selectUnitQuery = "SELECT warehouseId, name FROM dbo_Warehouse"
        var statement: Long = 0
        var id: Int
        var name: String

        try {
            run {
                statement = this.sqlite.prepareStatement(selectUnitQuery)

                while (this.sqlite.nextStep(statement)) {
                    id = this.sqlite.getIntValue(statement, 0)
                    name = this.sqlite.getStringValue(statement, 1)
                    warehouseCollection.put(id, Warehouse.Build(id, name))
                }
            }
        } catch (ex: Exception) {
            if (ex.message != null) {
                Log.e("rep", ex.message!!)
            } else {
                Log.e("rep", "unknown exception CachedDictionaryManager loadWarehouses()")
            }
        } finally {
            if ((statement != 0L)) {
                this.sqlite.closeStatement(statement)
            }
        }
        return warehouseCollection
    }

    /**
     * Same pattern as loadWarehouses, over dbo_Unit: keyed by id, and a partial map on error.
     */
    private fun loadUnits(): SparseArray<Unit> {
        val unitCollection = SparseArray<Unit>()

        var selectUnitQuery = "SELECT unitId, name FROM dbo_Unit"
        var statement: Long = 0
        var id: Int
        var name: String

        try {
            run {
                statement = this.sqlite.prepareStatement(selectUnitQuery)

                while (this.sqlite.nextStep(statement)) {
                    id = this.sqlite.getIntValue(statement, 0)
                    name = this.sqlite.getStringValue(statement, 1)
                    unitCollection.put(id, Unit.Build(id, name))
                }
            }
        } catch (ex: Exception) {
            if (ex.message != null) {
                Log.e("rep", ex.message!!)
            } else {
                Log.e("rep", "unknown exception CachedDictionaryManager loadUnits()")
            }
        } finally {
            if ((statement != 0L)) {
                this.sqlite.closeStatement(statement)
            }
        }
        return unitCollection
    }

    private fun loadDictionary(entityType: EntityType) {
        // Runs off the calling thread. If the repository is null, returns null or throws, nothing
        // is stored for this type.
        DBExecutor.getDatabaseWriteExecutor().execute(Runnable {
            var entityCollection: SparseArray<IEntityElement>? = null

            try {
                entityCollection = DictionaryRepositoryFactory.getRepository(entityType)?.entityCollection
            } catch (e: Exception) {
                e.printStackTrace()
            }

            try {
                if (entityCollection != null) {
                    synchronized(this) {
                        // Relies on initialize having created the map before queuing this task.
                        // The lock is the monitor that readers use.
                        this._entityListCollection!!.put(entityType.value, entityCollection)
                    }
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        })
    }

    /**
     * Triggers initialize the first time, under the lock. It returns null when the type has not
     * been loaded yet or the id is absent.
     */
    fun getDictionaryElement(entityType: EntityType, id: Int): IEntityElement? {
        synchronized(this) {
            if (this._entityListCollection == null) {
                this.initialize()
            }

            return this._entityListCollection!!.get(entityType.value)?.get(id)
        }
    }

    /*
     * Zwraca słownik, kolekcję całych obiektów
     * */
    fun getDictionary(entityType: EntityType): SparseArray<IEntityElement>? {
        // Unlike getDictionaryElement, this never initializes, and it returns the live stored
        // collection.
        return synchronized(this) { this._entityListCollection?.get(entityType.value) }
    }

    fun getFirstDictionaryElement(entityType: EntityType): IEntityElement? {
        return synchronized(this) {
            val dictionary = _entityListCollection?.get(entityType.value)
            // SparseArray keeps its keys in ascending order, so valueAt(0) is the element with the
            // smallest id.
            if (dictionary != null && dictionary.size() > 0) dictionary.valueAt(0) else null
        }
    }

    /**
     * Each inner collection is cleared in place, so a collection already returned by getDictionary
     * becomes empty too. The outer map stays non-null, so getDictionaryElement afterwards returns
     * null instead of reinitializing.
     */
    fun clear() {
        synchronized(this) {
            if (this._entityListCollection != null) {
                for (i in 0..<this._entityListCollection!!.size()) {
                    this._entityListCollection!!.valueAt(i)!!.clear()
                }
                this._entityListCollection!!.clear()
            }

            this._productCategoryList.clear()
            this._productSubCategoryCollection.clear()
        }
    }

    /**
     * Holds the direct children of one parent category, in the order they were added.
     */
    private class SubCategory {
        val subCategoryList: MutableList<ProductCategoryTree> = ArrayList<ProductCategoryTree>()

        fun add(category: ProductCategoryTree) {
            subCategoryList.add(category)
        }
    }

    companion object {
        @Volatile
        private var _instance: CachedDictionaryManager? = null

        @JvmStatic
        fun getInstance(): CachedDictionaryManager {
            // Double-checked locking: the lock is taken only while _instance is still null, and
            // the second check stops two threads from each creating an instance.
            if (_instance == null) {
                synchronized(CachedDictionaryManager::class.java) {
                    if (_instance == null) {
                        _instance = CachedDictionaryManager()
                    }
                }
            }
            return _instance!!
        }
    }
}
