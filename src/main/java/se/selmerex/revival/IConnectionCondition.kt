package se.selmerex.revival

// A condition a connection plan requires before it connects (named by class in the engine settings)
interface IConnectionCondition {
    val name: String
    val errorString: String
    val isAllowed: Boolean
    val direction: Int
    val isOverridable: Boolean
}
