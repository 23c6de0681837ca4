/*
 * Keeps non-null objects in insertion order as a singly linked chain of Node values starting at
 * head, with count incremented on each add. add walks to the tail every time, get walks index
 * steps from head, and contains compares by reference.
 */
package unnamed;

/**
 * 以单向链表实现的对象列表。
 */
public final class ObjectList {

	private Node head = null;
	private int count = 0;

	public ObjectList() {
	}

	/**
	 * 将对象添加到列表末尾，null会被忽略
	 *
	 * @param target 要添加的对象
	 */
	public final void add(Object target) {
		//非法数据检查
		if (target == null) {
			return;
		}

		//创建新节点
		Node newNode = new Node(this, target);

		if (newNode != null) {
			Node last = null;
			if (this.head != null) {
				Node current = head;
				// Each add walks the whole chain, so adding n objects takes quadratic time.
				while (current.next != null) {
					current = current.next;
				}
				last = current;
			}

			//列表为空时设置为头节点，否则链接到尾部节点之后
			if (last == null) {
				head = newNode;
			} else {
				last.next = newNode;
			}

			count++;
		}
	}

	/**
	 * 获得对象列表中的一个对象
	 *
	 * @param index 在对象列表中的位置
	 * @return 对应对象，位置无效时为null
	 */
	public final Object get(int index) {
		Node finalNode = null;

		int i = index;
		if (i >= 0 && head != null) {
			Node current = head;
			// For a list a, b, c, index 2 stops at c, while index 5 runs off the end and yields
			// null; since add rejects null, a null result only means out of range.
			for (; current != null && i > 0; current = current.next, i--) {
			}
			finalNode = current;
		}

		if (finalNode == null) {
			return null;
		} else {
			return finalNode.value;
		}
	}

	/**
	 * 对象列表中的对象数量
	 *
	 * @return 对象数量
	 */
	public final int size() {
		return count;
	}

	/**
	 * 检查对象是否在对象列表中（按引用比较）
	 *
	 * @param target 要检查的对象
	 * @return true 存在，false 不存在
	 */
	public final boolean contains(Object target) {
		if (target == null || head == null) {
			return false;
		} else {
			Node current = head;
			// The loop ends either at the end of the chain, returning false, or on an identical
			// reference, returning true.
			do {
				if (current == null) {
					return false;
				}

				if (current.value == target) {
					break;
				}
				current = current.next;
			} while (true);
			return true;
		}
	}

}
