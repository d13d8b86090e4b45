package valnorel;

/**
 * 标记接口
 */
@bz
interface MarkerInterface {
}
